package au.com.branetro;

public final class BuildConfig {
    public static final Boolean IS_FZONE_APK = Boolean.FALSE;
    // Server addresses; a run points them at other servers with -Dbranetro.<name>=<address>
    public static final String BACKEND_URL = System.getProperty("branetro.backend", "https://api.service.example/");
    public static final String BACKEND_CLIENT_CREDENTIALS = System.getProperty("branetro.backend.client", "");
    public static final String MDM_URL = System.getProperty("branetro.mdm", "https://dc.service.example/api/v1/provider/mobile/android");
    public static final String POLICY_SERVER_URL = System.getProperty("branetro.policy", "https://vs.company.example/PolicyVerdictServer/");
    public static final String BLOCK_PAGE_URL = System.getProperty("branetro.blockpage", "https://dns-block-page.company.example");
    public static final String DNS_SERVER_1 = System.getProperty("branetro.dns1", "8.8.8.8");
    public static final String DNS_SERVER_2 = System.getProperty("branetro.dns2", "8.8.4.4");
}
