/* Plain stand-in for the myTarget SDK (ru.mail.android.mytarget): not the real SDK. */
package ru.mail.android.mytarget.nativeads;

import android.util.Log;
import android.view.View;

import ru.mail.android.mytarget.core.facades.b_2;

/** One plain local promo ad named after its slot; a click on its registered view goes to the listener. */
public class NativePromoAd extends b_2 {
    private final String slotId;
    private NativePromoAdListener listener;

    public NativePromoAd(String slotId) {
        this.slotId = slotId;
    }

    public void setListener(NativePromoAdListener listener) {
        this.listener = listener;
    }

    public void registerView(View view) {
        Log.d("MyTargetStub", "impression " + slotId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(NativePromoAd.this);
                }
            }
        });
    }

    public interface NativePromoAdListener {
        void onLoad(b_2 ad);

        void onNoAd(String reason, b_2 ad);

        void onClick(b_2 ad);
    }
}
