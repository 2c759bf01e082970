/*
 * Lazily created singleton offering login and register calls for a host and port, each taking an
 * empty callback interface; as written, both calls throw a RuntimeException.
 */
package com.dallenia.omtp.csany;

public class CsanyAuthService {

    private final String registerPath = "/api/register";

    private final String loginPath = "/auth/login";

    private static CsanyAuthService instance;

    private CsanyAuthService() { }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static CsanyAuthService getInstance() {
        if (instance == null) {
            instance = new CsanyAuthService();
        }

        return instance;
    }

    public void login(String passcode, String url, int port, LoginCallback cb) {
        throw new RuntimeException("smhttp and verizon-vmg modules have been removed, see AND-12984");
    }

    public void register(String url, int port, RegisterCallback cb) {
        throw new RuntimeException("smhttp and verizon-vmg modules have been removed, see AND-12984");
    }

    public interface LoginCallback { }

    public interface RegisterCallback { }
}
