/*
 * Tracks subscription and per-phase purchase state for in-app billing, decides whether content
 * phases stay locked, formats store prices for display, and queues billing work. Purchases and SKU
 * details are looked up first in in-memory maps filled by the add methods, then in default shared
 * preferences under the product key plus the "_Purshase" or "_DETAILS" suffix. The monthly and
 * yearly subscription key lists are static and are loaded from preferences while they are empty.
 * Product queries and purchases are wrapped as Command objects and added to AppBillingExecuter's
 * shared queue, and execute() takes and runs one of them when the executer is not marked running.
 */
package com.solvanix.zenfie.business;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.util.MyBillingImpl;
import com.solvanix.zenfie.listener.Command;
import com.solvanix.zenfie.listener.PurchaseListener;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class SubscriptionManager implements Command {

	private static final String TAG = SubscriptionManager.class.getName();

	public static final String MONTHLY_SUBSCRIPTION_KEY = "com.zenfie.subscriptionmonthly";
	public static final String YEARLY_SUBSCRIPTION_KEY = "com.zenfie.yearlysubscription";

	public static final String MONTHLY_SUBSCRIPTION_KEY_201506 = "com.zenfie.monthlysubscription.201506";
	public static final String YEARLY_SUBSCRIPTION_KEY_201506 = "com.zenfie.yearlysubscription.201506";

	public static final String MONTHLY_SUBSCRIPTION_KEY_201507 = "com.zenfie.monthlysubscription.201507";
	public static final String YEARLY_SUBSCRIPTION_KEY_201507 = "com.zenfie.yearlysubscription.201507";

	/**
	 * Suffix appended to a product id to form the preferences key that holds its Purchase.
	 */
	public static final String PURSHASE = "_Purshase";
	/**
	 * Suffix appended to a product id to form the key of its SkuDetails, used unchanged for both
	 * the memory cache and preferences.
	 */
	public static final String _DETAILS = "_DETAILS";

	public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public static final String HAS_COUPON = "HAS_COUPON";

	public static final int FILES_FRAGMENT_RC_REQUEST = 10001;
	public static final int SUBSCRIPTION_FRAGMENT_RC_REQUEST = 10001;

	public static final String COUPON_VALID_DATE = "COUPON_VALID_DATE";
	public static final String COUPON_ID = "COUPON_ID";

	private static SubscriptionManager instance;

	/**
	 * The purchase cache is keyed by the bare product id, while the SKU details cache is keyed by
	 * the id plus _DETAILS, because getSkuDetails receives already-suffixed keys.
	 */
	private HashMap<String, Purchase> cacheSubscriptionsPurchase = new HashMap<>();
	private HashMap<String, SkuDetails> cacheSubscriptionsSkuDetails = new HashMap<>();

	private MyBillingImpl mHelper;

	/**
	 * Shared by all callers: once either list is non-empty, for example through
	 * addToSubscriptionKeysList, its getter no longer reads the stored list.
	 */
	private static List<String> monthlySubscriptionsKeys = new ArrayList<>();
	private static List<String> yearlySubscriptionsKeys = new ArrayList<>();

	private SubscriptionManager() {
	}

	public static synchronized SubscriptionManager getInstance() {
		if (instance == null) {
			instance = new SubscriptionManager();
		}
		return instance;
	}

	/**
	 * Falls back to the 201507 yearly key when preferences hold no "yearlyAppBillingKey".
	 */
	public String getActiveYearlySubscriptionKey(Context context) {
		String key = AppUtils.getStringValueFromDefaultSharedPreferences(context, "yearlyAppBillingKey");
		if (key == null) {
			return SubscriptionManager.YEARLY_SUBSCRIPTION_KEY_201507;
		}
		return key;
	}

	public String getActiveMonthlySubscriptionKey(Context context) {
		String key = AppUtils.getStringValueFromDefaultSharedPreferences(context, "monthlyAppBillingKey");
		if (key == null) {
			return SubscriptionManager.MONTHLY_SUBSCRIPTION_KEY_201507;
		}
		return key;
	}

	/**
	 * Reads "MONTHLY_APP_BILLING_KEYS" only while the cached list is empty and returns the cached
	 * list object itself.
	 */
	public static List<String> getMonthlySubscriptionsKeys(Context context) {
		if (monthlySubscriptionsKeys.size() == 0) {
			monthlySubscriptionsKeys = AppUtils.getValueFromDefaultSharedPreferences(context, "MONTHLY_APP_BILLING_KEYS", ArrayList.class);
		}
		return monthlySubscriptionsKeys;
	}

	public static List<String> getYearlySubscriptionsKeys(Context context) {
		if (yearlySubscriptionsKeys.size() == 0) {
			yearlySubscriptionsKeys = AppUtils.getValueFromDefaultSharedPreferences(context, "YEARLY_APP_BILLING_KEYS", ArrayList.class);
		}
		return yearlySubscriptionsKeys;
	}

	/**
	 * Adds the key to the yearly or monthly list only if it is absent there, so repeated calls
	 * never create duplicates.
	 */
	public void addToSubscriptionKeysList(String key, boolean isYearly) {
		if (isYearly && !yearlySubscriptionsKeys.contains(key)) {
			yearlySubscriptionsKeys.add(key);
		} else if (!isYearly && !monthlySubscriptionsKeys.contains(key)) {
			monthlySubscriptionsKeys.add(key);
		}
	}

	public void clearSubscriptionsPurchases() {
		cacheSubscriptionsPurchase.clear();
	}

	public void addPurchasesToSubscriptionCache(String key, Purchase value) {
		this.cacheSubscriptionsPurchase.put(key, value);
	}

	public void clearCacheSubscriptionsSkuDetails() {
		cacheSubscriptionsSkuDetails.clear();
	}

	public void addCacheSubscriptionsSkuDetails(String key, SkuDetails value) {
		cacheSubscriptionsSkuDetails.put(key, value);
	}

	/**
	 * A missing "show_coupon" preference counts as disabled.
	 */
	public boolean isCouponEnabled(Context context) {
		Boolean isEnabled = AppUtils.getValueFromDefaultSharedPreferences(context, "show_coupon", Boolean.class);
		if (isEnabled == null) {
			return false;
		}
		return isEnabled;
	}

	public MyBillingImpl getHelper() {
		return mHelper;
	}

	public void resetHelper() {
		this.mHelper = null;
	}

	/**
	 * Checks run in order: a phase that needs no lock is open, then an unexpired coupon unlocks
	 * it, then a stored purchase of the phase's own product in state 1, then any monthly or yearly
	 * subscription purchase in state 1. Only when all of these fail is true returned. Any
	 * exception, including a ParseException from the coupon date, is logged and the phase is
	 * treated as unlocked.
	 */
	public boolean phaseShouldBeLocked(Context context, Phase phase) {
		try {
			if (phase.shouldBeLocaked()) {
				if (hasActiveCouponSubscription(context)) {
					return false;
				}
				Purchase purchase = AppUtils.getValueFromDefaultSharedPreferences(context, phase.getIapId() + PURSHASE, Purchase.class);
				if (purchase != null && purchase.getPurchaseState() == 1) {
					return false;
				}
				List<Purchase> purchaseList = new ArrayList<>();
				for (String key : getMonthlySubscriptionsKeys(context)) {
					purchase = getPurchase(context, key);
					if (purchase != null) {
						purchaseList.add(purchase);
					}
				}
				for (String key : getYearlySubscriptionsKeys(context)) {
					purchase = getPurchase(context, key);
					if (purchase != null) {
						purchaseList.add(purchase);
					}
				}
				for (Purchase purchaseTmp : purchaseList) {
					if (purchaseTmp.getPurchaseState() == 1) {
						return false;
					}
				}
				return true;
			}
		} catch (Exception exp) {
			AppUtils.logHandledException(exp);
		}
		return false;
	}

	/**
	 * Returns an empty string when no details exist for the phase's product id plus _DETAILS.
	 */
	public String getSukPrice(Context context, Phase phase) {
		SkuDetails skuDetails = getSkuDetails(context, phase.getIapId() + _DETAILS);
		if (skuDetails != null) {
			return formatSkuPrice(context, skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
		}
		return "";
	}

	/**
	 * The memory cache wins, and preferences are read only on a cache miss. The key must already
	 * carry its suffix.
	 */
	public SkuDetails getSkuDetails(Context context, String key) {
		SkuDetails skuDetails = cacheSubscriptionsSkuDetails.get(key);
		if (skuDetails == null) {
			skuDetails = AppUtils.getValueFromDefaultSharedPreferences(context, key, SkuDetails.class);
		}
		return skuDetails;
	}

	/**
	 * The yearly price is shown as a per-month amount through formatYearlySubscriptionPrice.
	 */
	public String getYearlySubscriptionPrice(Context context) {
		SkuDetails skuDetails = getSkuDetails(context, getActiveYearlySubscriptionKey(context) + _DETAILS);
		if (skuDetails != null) {
			return formatYearlySubscriptionPrice(context, skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
		}
		return "";
	}

	public String getMonthlySubscriptionPrice(Context context) {
		SkuDetails skuDetails = getSkuDetails(context, getActiveMonthlySubscriptionKey(context) + _DETAILS);
		if (skuDetails != null) {
			return formatSkuPrice(context, skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
		}
		return "";
	}

	/**
	 * Example: price "4,99" with code "EUR" sets insertComma and becomes "4.99". The regex yields
	 * f = 4.99, which formats as "4.99" in a locale using a dot decimal separator. That gives "
	 * 4.99 EUR ", and the final replace turns it into " 4,99 EUR ".
	 */
	public String formatSkuPrice(Context context, String price, String currencyCircle) {
		try {
			boolean insertComma = false;
			if (price.indexOf(',') > -1) {
				insertComma = true;
			}
			if (insertComma) {
				price = price.replace(",", ".");
			}
			Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
			Matcher matcher = pattern.matcher(price);
			float f = 0;
			// The last numeric match wins, so only the final number in the text is used. With no
			// number, f stays 0.
			while (matcher.find()) {
				f = Float.parseFloat(matcher.group());
			}

			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(2);
			String str = " " + format.format(f) + " ";
			String cur;
			if (currencyCircle != null && !currencyCircle.equals("")) {
				cur = currencyCircle;
			} else {
				// Without a currency code, the currency is whatever remains of the price text
				// after removing the Float.toString form of the parsed number.
				cur = price.replace(Float.toString(f), "");
			}
			str += cur.trim() + " ";
			// Restores the comma as decimal separator when the input used one. This affects every
			// dot in the output string.
			if (insertComma) {
				return str.replace(".", ",");
			}
			return str;
		} catch (Exception exp) {
			AppUtils.logHandledException(exp);
		}
		return "";
	}

	/**
	 * Parses exactly as formatSkuPrice does, then divides by 12. Example: "59.99" with "USD" gives
	 * 59.99 / 12 ≈ 4.999, which rounds to "5" with at most two fraction digits, so the result is "
	 * 5 USD ".
	 */
	public String formatYearlySubscriptionPrice(Context context, String price, String currencyCircle) {
		try {
			boolean insertComma = false;
			if (price.indexOf(',') > -1) {
				insertComma = true;
			}
			if (insertComma) {
				price = price.replace(",", ".");
			}
			float f = 0;
			Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
			Matcher matcher = pattern.matcher(price);
			while (matcher.find()) {
				f = Float.parseFloat(matcher.group());
			}
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(2);
			// yearly price shown per month
			String str = " " + format.format(f / 12f) + " ";
			String cur = currencyCircle;
			if (cur == null || cur.equals("")) {
				cur = price.replace(Float.toString(f), "");
			}
			str += cur.trim() + " ";
			if (insertComma) {
				return str.replace(".", ",");
			}
			return str;
		} catch (Exception exp) {
			AppUtils.logHandledException(exp);
		}
		return "";
	}

	/**
	 * Reports an emulator when Build.PRODUCT is "sdk" or contains "_sdk" or "sdk_". MODEL is only
	 * logged.
	 */
	public static boolean isAndroidEmulator() {
		String model = Build.MODEL;
		Log.d(TAG, "model=" + model);
		String product = Build.PRODUCT;
		Log.d(TAG, "product=" + product);
		boolean isEmulator = false;
		if (product != null) {
			isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
		}
		Log.d(TAG, "isEmulator=" + isEmulator);
		return isEmulator;
	}

	/**
	 * Iterates the static list directly without the lazy load, so it only sees keys that were
	 * already loaded or added. Returns true at the first purchase in state 0.
	 */
	public boolean hasActiveYearlySubscription(Context context) {
		for (String key : yearlySubscriptionsKeys) {
			Purchase yearlyPurchase = getPurchase(context, key);
			if (yearlyPurchase != null && yearlyPurchase.getPurchaseState() == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasActiveMontlySubscription(Context context) {
		for (String key : monthlySubscriptionsKeys) {
			Purchase monthlyPurchase = getPurchase(context, key);
			if (monthlyPurchase != null && monthlyPurchase.getPurchaseState() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the memory cache by bare product id first, then preferences under key + PURSHASE.
	 */
	private Purchase getPurchase(Context context, String key) {
		Purchase yearlyPurchase = cacheSubscriptionsPurchase.get(key);
		if (yearlyPurchase == null) {
			yearlyPurchase = AppUtils.getValueFromDefaultSharedPreferences(context, key + PURSHASE, Purchase.class);
		}
		return yearlyPurchase;
	}

	/**
	 * The coupon's valid-until text is parsed as UTC with pattern "yyyy-MM-dd hh:mm:ss". The
	 * method returns true only when that moment is at least one whole second after now. A missing
	 * or empty date gives false, and unparseable text throws ParseException to the caller.
	 */
	public boolean hasActiveCouponSubscription(Context context) throws ParseException {
		CouponSubscription couponSubscription = AppUtils.getValueFromDefaultSharedPreferences(context, "ACTIVE_SUBSCRIPTION", CouponSubscription.class);
		if (couponSubscription != null && couponSubscription.getSubscriptionValidUntil() != null && !"".equals(couponSubscription.getSubscriptionValidUntil())) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone(("UTC")));
			Date subDate = simpleDateFormat.parse(couponSubscription.getSubscriptionValidUntil());
			int seconds = Seconds.secondsBetween(DateTime.now(), new DateTime(subDate)).getSeconds();
			if (seconds > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The billing helper is created once and reused until resetHelper. On any exception the
	 * listener receives null, so a waiting caller still gets a result.
	 */
	public void retrieveInAppBillingProducts(Context context, QueryInBillingProductsFinishedListener queryInBillingProductsListener, List<Phase> phaseList) {
		try {

			if (mHelper == null) {
				mHelper = new MyBillingImpl(context, BASE64_ENCODED_PUBLIC_KEY);
			}

			RetrieveInAppBillingProducts retrieveInAppBillingProducts = new RetrieveInAppBillingProducts(context, queryInBillingProductsListener, phaseList);

			AppBillingExecuter.tasksQueue.add(retrieveInAppBillingProducts);
			execute();
		} catch (Exception exp) {
			AppUtils.logHandledException(exp);
			if (queryInBillingProductsListener != null) {
				queryInBillingProductsListener.onQueryInBillingProductsFinished(null);
			}
		}
	}

	/**
	 * Queues the purchase as an ItemPurchasing command and tries to run the queue head right away.
	 */
	public void purshaseItem(Activity activity, boolean isMontlyPurchase, String productId,
							 PurchaseListener purchaseListener) {
		ItemPurchasing itemPurchasing = new ItemPurchasing(activity, isMontlyPurchase, productId, purchaseListener);
		AppBillingExecuter.tasksQueue.add(itemPurchasing);
		execute();
	}

	/**
	 * Runs at most one queued task per call and nothing while the executer is marked running.
	 * Tasks left in the queue wait for a later execute call.
	 */
	@Override
	public void execute() {
		if (AppBillingExecuter.runnig == false) {
			try {
				Command command = AppBillingExecuter.tasksQueue.take();
				command.execute();
			} catch (Exception exp) {
				AppUtils.logHandledException(exp);
			}
		}
	}

	public static String getGeneratedPayloadDeveloper() {
		return "YOUR_DEVELOPER_PAYLOAD";
	}
}
