package net.zalberia.server;

import java.io.IOException;

import net.zalberia.model.json.StorePurchaseRequest;

/**
 * Stand-in for the app's account server (app.settings2.ServerEndpoint), which checks store
 * receipts and turns them into a signed user account. It is a licence server: this stand-in
 * always refuses, so no purchase ever becomes a supporter pass.
 */
public final class AccountServer {

    private AccountServer() {
    }

    public static void storePurchases(StorePurchaseRequest request) throws IOException {
        throw new IOException("The account server refused the purchase: there is no account server in this build");
    }
}
