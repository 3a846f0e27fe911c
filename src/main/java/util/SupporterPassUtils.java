package util;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.json.StorePurchaseRequest;
import net.zalberia.server.AccountServer;

import app.roster.RosterException;
import app.settings2.SkuId;

/**
 * Supporter passes through the store's billing client: product details, the purchase flow, and
 * handing purchases to the account server, which turns them into the signed account.
 */
public class SupporterPassUtils {

    private final Activity activity;
    private final BillingClient billingClient;

    /**
     * Purchase outcomes go to the listener.
     */
    public SupporterPassUtils(Activity activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        // Purchase outcomes reach the listener given here; launchPurchase itself returns nothing
        // about them.
        this.billingClient = BillingClient.newBuilder(activity).setListener(listener).build();
    }

    /**
     * The details of the products the store offers; may be empty.
     */
    public List<SkuDetails> querySkuDetails(List<SkuId> skuIds) throws RosterException {
        List<String> skus = new ArrayList<>();
        for (SkuId skuId : skuIds) {
            skus.add(skuId.getId());
        }
        return billingClient.querySkuDetails(skus);
    }

    /**
     * Same result as querySkuDetails.
     */
    public List<SkuDetails> getSkuDetails(List<SkuId> skuIds) throws RosterException {
        return querySkuDetails(skuIds);
    }

    public void launchPurchase(SkuDetails skuDetails) {
        billingClient.launchBillingFlow(activity, skuDetails);
    }

    /**
     * Each purchase's receipt goes to the account server; the first refusal is thrown.
     */
    public void savePurchases(List<Purchase> purchases, boolean returnSignedUserAccount) throws RosterException {
        // A null list sends nothing to the account server and throws nothing.
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            StorePurchaseRequest request = new StorePurchaseRequest();
            // The receipt is the purchase's original JSON as UTF-8, in Base64 with NO_WRAP so the
            // string holds no line breaks.
            request.setReceiptDataB64(Base64.encodeToString(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            request.setReturnSignedUserAccount(returnSignedUserAccount);
            try {
                AccountServer.storePurchases(request);
            } catch (IOException e) {
                // The loop stops here: purchases earlier in the list are already sent, later ones
                // are not.
                throw new RosterException(null, "Failed to save purchase.\n\n" + e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the purchases the store holds for this user to the account server again.
     */
    public void refreshPurchases() throws RosterException {
        // A refresh always asks for the signed account back.
        savePurchases(billingClient.queryPurchases(), true);
    }

}
