/*
 * The host's part under Robolectric (stubs/, never part of the app), for the start command and the
 * tests: before MainActivity starts, it starts the Archive server stand-in at the manifest's
 * archive.origin with the given invitation codes, announces the passkey provider stand-in where the
 * phone's Credential Manager would be, and installs the SMS and MMS store stand-in.
 */
package org.dordano.memory.stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class ArchiveStandIns(private val invitations: Collection<String>) : ExternalResource() {
    lateinit var server: ArchiveServerStub

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val origin = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("archive.origin")!!
        server = ArchiveServerStub(origin, invitations)

        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        PasskeyProviderStub.passkeys.clear()
        PasskeyProviderStub.cancelNext = false
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            name = PasskeyProviderStub::class.java.name
            packageName = app.packageName
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })

        SmsStoreStub.sms.clear()
        SmsStoreStub.mms.clear()
        for (authority in listOf("sms", "mms")) {
            Robolectric.buildContentProvider(SmsStoreStub::class.java).create(ProviderInfo().also { it.authority = authority })
        }
    }

    override fun after() = server.stop()

    /** Answers the activity's last permission request as the user would, granting or refusing READ_SMS. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.READ_SMS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1) { result })
    }
}
