package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.widget.Toast;

public class Market122890 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market122890_sublink);

        if (MarketHelper.isAmazon()) {
            String id = MarketHelper.getAmazonId(sublink);
            // An empty id leaves no usable link, so the user gets a toast instead.
            if (id.length() > 0) {
                String amazonUrl = "amzn://apps/" + id;
                String browserUrl = "http://www.amazon.com/gp/mas/dl/" + id;
                MarketHelper.openLink(context, amazonUrl, browserUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MarketHelper.hasStoreResolver()) {
                String resolverLink = MarketHelper.resolveStoreLink(context, sublink);
                // A null or empty resolved link opens nothing, and nothing is shown to the user.
                if (resolverLink != null && !resolverLink.equals(""))
                    MarketHelper.openLink(context, resolverLink, resolverLink);
            } else {
                String appLinkFormat = "market://";
                String webLinkFormat = "http://play.google.com/store/";
                if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                    webLinkFormat += "apps/";
                else if (sublink.startsWith("dev?"))
                    webLinkFormat = "https://play.google.com/store/apps/";

                MarketHelper.openLink(context, appLinkFormat + sublink, webLinkFormat + sublink);
            }
        }
    }
}
