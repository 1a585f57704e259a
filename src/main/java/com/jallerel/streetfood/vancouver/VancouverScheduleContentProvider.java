package com.jallerel.streetfood.vancouver;

import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

/**
 * The Vancouver app's schedule provider, declared in the manifest under R.string.content_authority.
 * It sets up the provider's URIs itself, so the services work in a process where MainActivity has
 * not run.
 */
public class VancouverScheduleContentProvider extends ScheduleContentProvider {

	@Override
	public boolean onCreate() {
		initWithContentAuthority(getContext().getString(R.string.content_authority));
		return super.onCreate();
	}
}
