package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

/**
 * The links screen: the public links and the upload links, a page each. A link opened from its
 * page or from the selection mode goes to ShareLink, and both pages reload when it returns.
 */
public class Links extends CommonUI {

	@InjectView(R.id.pager)
	ViewPager pager;

	final LinksFragment links = new LinksFragment();

	final Upload2MeFragment uploads = new Upload2MeFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.links_pager);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Pages hands out these two final fragment instances, so setData in load reaches the pages
		// on screen.
		pager.setAdapter(new Pages());
		reload();
	}

	/**
	 * LinksFragment opens ShareLink with startActivityForResult on this screen: a link saved or
	 * deleted there shows at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads whatever the request or result code is, so a cancelled ShareLink also refreshes
		// both pages.
		reload();
	}

	void reload() {
		try {
			load();
		} catch (Exception e) {
			// load runs on its own thread: ErrorHandling shows its failures
		}
	}

	/**
	 * Both lists are fetched in one background run; if listLinks fails, the upload links are not
	 * fetched either.
	 */
	@Background
	void load() throws IOException, JSONException, URISyntaxException {
		links.setData(Api.listLinks());
		uploads.setData(Api.listUploadLinks());
	}

	/**
	 * The selection mode of the links page hands its items here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.edit:
			try {
				// A failure here is shown to the user, and the menu item still counts as handled.
				links.editChecked();
			} catch (Exception e) {
				CommonFiles.ehAdvice(this, e);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class Pages extends FragmentPagerAdapter {
		Pages() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the links page and any other position is the upload links. getCount
			// keeps positions to 0 and 1, and getPageTitle uses the same order.
			return position == 0 ? links : uploads;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.files_shares : R.string.upload2me);
		}
	}
}
