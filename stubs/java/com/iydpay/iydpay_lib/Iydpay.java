package com.iydpay.iydpay_lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Iydpay payment SDK (not rebuilt), a billing service that answers unpaid. It
 * offers no payment methods, and its pay screen, given the item and any card, closes at once with
 * RESULT_CANCELED and a receipt naming the item, which reaches the game activity's
 * onActivityResult under request code 10664321.
 */
public class Iydpay {

    public static final int REQUEST_CODE = 10664321;

    public interface PaymentListener {
        void onPaymentList(String list);

        void onFail();
    }

    private final Activity mActivity;
    private String mUid;

    public Iydpay(Activity activity, String service) {
        mActivity = activity;
    }

    public void iydpayInit(String appId, String version, String uid) {
        mUid = uid;
    }

    public void getPayment(PaymentListener listener) {
        if (mUid == null) {
            listener.onFail();
        } else {
            listener.onPaymentList("[]");
        }
    }

    public void pay(String id, Map card, String ext1, String ext2, String ext3, String ext4) {
        Intent intent = new Intent(mActivity, PayActivity.class).putExtra("id", id);
        if (card != null) {
            intent.putExtra("card", new HashMap<Object, Object>(card));
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class PayActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            JSONObject receipt = new JSONObject();
            try {
                receipt.put("id", getIntent().getStringExtra("id"));
                receipt.put("paid", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setResult(RESULT_CANCELED, new Intent().putExtra("receipt", receipt.toString()));
            finish();
        }
    }
}
