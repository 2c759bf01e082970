/*
 * Builds rewarded, interstitial and banner ads that all share one SignalStore, and starts each
 * ad's load inside a Runnable handed to l_2.a. The constructor makes that SignalStore from a
 * QueryMetadata for the given query id. It gives the same store to the SignalCollector kept in the
 * inherited field a, so signal collection and ad loading read one configuration. Rewarded and
 * interstitial ads are put into b under the request's placement id only when their onAdLoaded
 * fires. Banners load with a null callback, so this class never records them.
 */
package app.scar;

import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.i_2;
import com.unity3d.scar.adapter.common.k_2;
import com.unity3d.scar.adapter.common.l_2;
import com.unity3d.scar.adapter.common.m_2;

import app.scarad.BannerAd;
import app.scarad.InterstitialAd;
import app.scarad.RewardedAd;

import app.collector.SignalCollector;

import app.query.QueryMetadata;

import app.signals.SignalStore;

import app.adload.AdLoadCallback;
import app.adload.AdRequest;

public class ScarAdapter extends k_2 implements f_2
{
    /**
     * Created once per adapter and passed to every ad built by c, e and f, so all of them share
     * the query id given to the constructor.
     */
    private SignalStore adapterConfig;

    public ScarAdapter(d_2<m_2> errorHandler, String queryId)
    {
        super(errorHandler);
        adapterConfig = new SignalStore(new QueryMetadata(queryId));
        a = new SignalCollector(adapterConfig);
    }

    @Override
    public void c(final Context context, final AdRequest request, i_2 listener)
    {
        // The ad object is built on the calling thread, and only its load runs inside the
        // Runnable; request and rewardedAd are final so the anonymous classes can capture them.
        final RewardedAd rewardedAd = new RewardedAd(context, adapterConfig, request, d, listener);
        l_2.a(new Runnable()
        {
            @Override
            public void run()
            {
                rewardedAd.load(new AdLoadCallback()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        // A later successful load for the same placement id overwrites the earlier
                        // entry, and a load that never reports success leaves b as it was.
                        b.put(request.getPlacementId(), rewardedAd);
                    }
                });
            }
        });
    }

    @Override
    public void e(final Context context, final AdRequest request, h_2 listener)
    {
        final InterstitialAd interstitialAd = new InterstitialAd(context, adapterConfig, request, d, listener);
        l_2.a(new Runnable()
        {
            @Override
            public void run()
            {
                interstitialAd.load(new AdLoadCallback()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        // Same rule as the rewarded path: the interstitial is stored only after it
                        // reports loaded, keyed by placement id.
                        b.put(request.getPlacementId(), interstitialAd);
                    }
                });

            }
        });
    }

    @Override
    public void f(final Context context, final RelativeLayout relativeLayout, final AdRequest request,
            int width, int height, com.unity3d.scar.adapter.common.g_2 listener)
    {
        final BannerAd bannerAd = new BannerAd(context, relativeLayout, adapterConfig, request, width, height, d, listener);
        l_2.a(new Runnable()
        {
            @Override
            public void run()
            {
                // A null callback here means a loaded banner is not put into b, unlike the
                // rewarded and interstitial ads.
                bannerAd.load(null);
            }
        });
    }
}
