/*
 * Plain holder for a plan's code, label and description, empty by default.
 */
package app.vtr;

public class PlanEntry
{
	public String code = "";
	public String label = "";
	public String description = "";
	
	public PlanEntry()
	{
	}
}
