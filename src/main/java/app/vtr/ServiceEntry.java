/*
 * Plain holder for a service's code, label and description, empty by default.
 */
package app.vtr;

public class ServiceEntry
{
	public String code = "";
	public String label = "";
	public String description = "";
}
