package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library's BillingClient, which no registry here serves: billing is a
 * store service. It opens no store, so every flow ends unpaid. The flows that it was asked for stay
 * in launchedFlows, for a test to read.
 */
public class BillingClient {

	public @interface BillingResponse {
		int USER_CANCELED = 1;
	}

	public static final List<BillingFlowParams> launchedFlows = new ArrayList<>();

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		launchedFlows.add(params);
		return BillingResponse.USER_CANCELED;
	}

	public static class Builder {
		public BillingClient build() {
			return new BillingClient();
		}
	}
}
