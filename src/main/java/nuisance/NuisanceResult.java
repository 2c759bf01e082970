package nuisance;

import android.graphics.Bitmap;

/**
 * What a caller lookup knows about one number: how often it was reported as spam, and the name
 * and photo it is known under (null when unknown).
 */
public class NuisanceResult {

    private final String name;
    private final int spamReportCount;
    private final Bitmap photo;

    public NuisanceResult(String name, int spamReportCount, Bitmap photo) {
        this.name = name;
        this.spamReportCount = spamReportCount;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public int getSpamReportCount() {
        return spamReportCount;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
