/*
 * Lets other components read and delete the stored user. query first refreshes the subscription
 * state if needed, then returns a raw cursor over every user row; projection, selection and sort
 * order are ignored. delete works as a logout: it clears the user table, the manager's user and
 * the stored subscription state, and reloads the gold status when a configuration exists. insert,
 * update and getType do nothing.
 */
package de.galvirix.subscription;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.AndroidDatabaseResults;

import de.galvirix.subscription.model.GalvirixUser;
import de.galvirix.subscription.persistency.ORMLiteDBHelper;
import de.galvirix.subscription.utils.PreferenceUtil;

public class LogInProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SubscriptionManager.getInstance().refreshIfRequired(getContext());
		// Iterates the whole user table through the ORMLite DAO and hands back the underlying
		// Android cursor, so callers see every stored user.
		AndroidDatabaseResults results = (AndroidDatabaseResults) ORMLiteDBHelper
				.getDBHelper(getContext()).getUserDAO().iterator()
				.getRawResults();
       
        return results.getRawCursor();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Clears all user rows regardless of the arguments given, and reports zero rows deleted.
		ORMLiteDBHelper.getDBHelper(getContext()).clearSelectedTables(GalvirixUser.class);
		SubscriptionManager.getInstance().setUser(getContext(), null);
		PreferenceUtil.storeStringPrefByKey(getContext(),"PREF_SUBSCRIPTION_STATE",null);//reset state
		if(SubscriptionManager.getInstance().getSubscriptionConfiguration() != null){
			SubscriptionManager.getInstance().loadGoldStatus(getContext(),true);
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
