/*
 * Callback that receives one address string through onAddress.
 */
package app.recipients;

public interface AddressCallback
{
    public void onAddress(String address);
}
