/*
 * Holds the product id lists and assembles the billing public key from string literals, a
 * generated suffix and the billing_key_fragment resource. getBase64PublicKey wraps
 * buildKeyMaterial, which embeds buildKeySuffix, and the pieces are joined strictly in that order.
 * Changing any fragment or the resource changes the key handed to MM_BillingManager. Each list
 * getter returns a new ArrayList on every call.
 */
package com.torlerio.supersimpleshoppinglist.billing;

import android.content.Context;

import com.torlerio.supersimpleshoppinglist.R;

import java.util.ArrayList;
import java.util.List;

public class BillingConstants {
  private static String buildKeyMaterial(Context context) {
    String base64Key = "";
    base64Key += "w0BAQEFAAOCAQ8AMIIBCgKCAQEAloTntPRpzb/Vr87";

    // part 1
    base64Key += "xMpblEh1TZdDIl5X";

    // part 2
    int numberInTheMiddle = 9;
    base64Key += numberInTheMiddle + "Z+lyDBhQMaxEp";

    base64Key += "HgwmsTeCQr5dQLW37VeJNS4oJdKGyiLF/xg9MTRyYSBzmIZezHnlUn+h0vLA9Szn/92qOpPqISddV8ez33PTuu6HXAroO/IfzDQiWho";

    base64Key += "9q7zERI9l/4dCQnapaKKCOaUsAiLdVV5htO4NAWHAcQ";
    base64Key += buildKeySuffix();

    // parts - from xml
    base64Key += context.getResources().getString(R.string.billing_key_fragment);

    base64Key += "39TQ4Yy87fOnwIKSsxh4M2RY";

    return base64Key;
  }

  /**
   * Appends, in order, a literal, the digit 7, the character one code point after 'm', and two
   * more literals.
   */
  private static String buildKeySuffix() {
    StringBuilder suffix = new StringBuilder();
    suffix.append("");

    String numberPart = Integer.toString(7);

    char charPart = (char) increment('m');

    suffix.append("sUfG3fplqOx88uiHqTdAxJ");
    suffix.append(numberPart);
    suffix.append(charPart);
    suffix.append("vkNkdruyy0UnL/");
    suffix.append("f");

    return suffix.toString();
  }

  private static int increment(int num) {
    return num + 1;
  }

  /**
   * Matched against owned products by BillingActivity and sent as the INAPP product details query.
   */
  public static List getInAppProductIds() {
    final List ids = new ArrayList();

    ids.add("sssl_adsfree");
    ids.add("sssl_colors1");
    ids.add("sssl_colors2");
    ids.add("sssl_unlockall");

    return ids;
  }

  /**
   * One yearly id followed by the seven recurring ids; used for the SUBS details query and the
   * "subs" ownership filter.
   */
  public static List<String> getSubscriptionProductIds() {
    final List ids = new ArrayList();
    ids.add("sssl_adsfree_year_subs");
    ids.addAll(getRecurringSubscriptionIds());
    return ids;
  }

  /**
   * Rebuilt on each call from a fixed head, the key material and two fixed tails.
   */
  public static String getBase64PublicKey(Context context) {
    String key = "MIIBIjANBgkqhkiG9" + buildKeyMaterial(context) + "m6tqG4xCtu2b+aO+gbbU9NMAV2Cl0ML";
    return key + "InOEokRenv/l7+MfRs0+QDRAy9JHwIDAQAB";
  }

  public static List getRecurringSubscriptionIds() {
    final List ids = new ArrayList();

    ids.add("marketing_promo_annual_60");
    ids.add("marketing_promo_annual_75");
    ids.add("sssl_annual");
    ids.add("sssl_annual_trial");
    ids.add("sssl_annual_offer");
    ids.add("sssl_monthly");
    ids.add("sssl_weekly");

    return ids;
  }
}
