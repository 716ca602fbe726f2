package com.dormevex.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the stand-in system documents provider (stubs/java, com.android.externalstorage) on the
 * Robolectric device, as the system has it: in its own package, found by the documents provider
 * intent (DocumentsContract.isDocumentUri asks the package manager for it) and answering its
 * authority. Call once per test, before the app touches scoped storage.
 */
public final class Documents {
	private Documents() {
	}

	public static ExternalStorageProvider register() {
		Context context = RuntimeEnvironment.getApplication();
		ProviderInfo info = new ProviderInfo();
		info.authority = ExternalStorageProvider.AUTHORITY;
		info.name = ExternalStorageProvider.class.getName();
		info.packageName = "com.android.externalstorage";
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;

		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = info.packageName;
		pm.installPackage(pkg);
		pm.addOrUpdateProvider(info);
		pm.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		return Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();
	}
}
