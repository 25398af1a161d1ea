package contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Base of the DAOs that write one account's rows as its sync adapter: every URI carries the
 * account and the sync-adapter flag, so the provider does not mark the rows dirty again.
 */
public abstract class AccountAwareDao {

	public static Uri accountUri(Uri base, Account account) {
		return base.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
				.build();
	}

	/** The same account filter without the sync-adapter flag, for reading only. */
	public static Uri accountLookupUri(Uri base, Account account) {
		return base.buildUpon()
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
				.build();
	}

	/** type 1 builds an insert; any other type an update. */
	protected static ContentProviderOperation.Builder newOperationBuilder(Uri uri, int type) {
		return type == 1 ? ContentProviderOperation.newInsert(uri) : ContentProviderOperation.newUpdate(uri);
	}
}
