/*
 * Drives the home screen under Robolectric against an ApiServer on port(0) that serves a fresh
 * copy of stubs/data. It checks the download of the files, the version check, URL rotation, VPN
 * taps, PIN expiry, refresh, the URL choice and logout. Rows are read from the RecyclerView's
 * laid-out children, and VPN results are read from VpnEngine.state.
 */
package com.calneno

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calneno.apiserver.ApiServer
import com.calneno.app.R
import com.calneno.repository.FileRepository
import com.calneno.repository.FileRepositoryImpl
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.tphome.CalneNoActivity
import com.calneno.tpui.tphome.TpViewModel
import com.calneno.tpui.tphome.adapter.TpServerAdapter
import com.calneno.util.SharedPrefUtil
import com.calneno.webservice.response.OVPNFileResponse
import io.reactivex.Single
import com.vpnengine.VpnEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Each test instance gets its own temporary copy, so addProfile never changes stubs/data or
     * another test's data.
     */
    private val dataDir = serverData()
    /**
     * Built in a field initializer, so it is up before any test body runs; tests that need every
     * URL down stop it first.
     */
    private val server = ApiServer(port(0), dataDir)
    /**
     * The directory where FileRepositoryImpl saves downloaded profiles.
     */
    private val resources = File(context.cacheDir, "resources")
    private lateinit var home: CalneNoActivity

    @After
    fun stopServer() = server.stop()

    private fun serverData() = Files.createTempDirectory("data").toFile().also { File("stubs/data").copyRecursively(it) }

    /**
     * Adds a fourth profile, Spain, in the same commented header form as the others; the tests
     * then expect the files version to change, which brings a new download and a fourth row.
     */
    private fun addProfile(dataDir: File) = File(dataDir, "profiles/spain.ovpn")
        .writeText("# country Spain\n# flag de.png\n# auth vpn-es:secret-es\nremote localhost 1197\n")

    /**
     * These are getters, so each read finds the list of the current home after startHome replaces
     * it.
     */
    private val list get() = home.findViewById<RecyclerView>(R.id.serverRecyclerView)

    private val servers get() = (list.adapter as TpServerAdapter).getItems()

    /**
     * Only the children the RecyclerView has laid out are read, in screen order.
     */
    private fun rows() = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.serverNameTextView).text.toString()
    }

    /**
     * Opens home logged in and waits for its start-up requests: the PIN check and the files.
     */
    private fun startHome(rows: Int = 3) {
        // The server data answers PIN 1234 with the expiry date waited for below.
        SharedPrefUtil.putPin(context, "1234")
        SharedPrefUtil.putLoggedInStatus(context, true)
        // setup takes the activity through create, start, resume and visible, so the fragment's
        // start-up requests are already running when it returns.
        home = Robolectric.buildActivity(CalneNoActivity::class.java, CalneNoActivity.newIntent(context, true)).setup().get()
        // Waiting on both conditions means the file list and the PIN check have each answered.
        waitFor {
            rows().size == rows && home.findViewById<TextView>(R.id.expiryTextView).text == "Expires on 2099-12-31"
        }
    }

    private fun tapRow(position: Int, state: VpnEngine.State) {
        // The click reaches CalneNoFragment.onItemClick through the adapter, and the wait below
        // watches the engine state, not the UI.
        list.getChildAt(position).performClick()
        waitFor { VpnEngine.state == state }
    }

    @Test
    fun startDownloadsTheFilesAndListsTheServers() {
        startHome()
        // The rows appear in the order the server lists its profiles.
        assertEquals(listOf("France", "Germany", "Japan"), rows())
        assertEquals(setOf("france.ovpn", "germany.ovpn", "japan.ovpn"), resources.list()!!.toSet())
    }

    @Test
    fun startDownloadsAgainOnlyWhenTheVersionChanged() {
        startHome()
        // Deleting a saved file without changing the server's version shows whether a second start
        // downloads again.
        File(resources, "japan.ovpn").delete()
        startHome()
        // This gives any unwanted download time to happen before the file is checked.
        Thread.sleep(500)
        assertFalse(File(resources, "japan.ovpn").exists())
        addProfile(dataDir)
        // Adding Spain changes the version, so this start lists four rows and saves four files,
        // japan.ovpn included again.
        startHome(rows = 4)
        assertEquals(4, resources.list()!!.size)
    }

    @Test
    fun failedRequestsMoveToTheNextUrlAndWrapRound() {
        // With the main server down, only the one mirror started in each round can answer.
        server.stop()
        val viewModel = TpViewModel()
        // The pairs are 0-based positions: a failure on the first URL moves to the second, and a
        // failure on the third wraps round to the first.
        for ((selected, next) in listOf(0 to 1, 2 to 0)) {
            val mirror = ApiServer(port(next), dataDir)
            SharedPrefUtil.putSelectedUrl(context, urls[selected])
            // The stored index is 1-based, so position 0 is saved as index 1.
            SharedPrefUtil.putSelectedUrlIndex(context, selected + 1)
            // Resetting to false makes the wait below see this round's refresh, not the true left
            // by the previous round.
            viewModel.refreshData.value = false
            viewModel.getOVPNFiles(context, 1)
            waitFor { viewModel.refreshData.value == true }
            mirror.stop()
            assertEquals(urls[next], SharedPrefUtil.getSelectedUrl(context))
            // After the move the index is next + 1: 2 in the first round and 1 in the second.
            assertEquals(next + 1, SharedPrefUtil.getSelectedUrlIndex(context))
        }
    }

    @Test
    fun failedDownloadClosesTheLoaderAndTheNextCheckDownloadsAgain() {
        val viewModel = TpViewModel()
        // Everything is delegated to the real repository except downloadFile, which fails at once,
        // so only the download step errors.
        viewModel.fileRepository = object : FileRepository by FileRepositoryImpl() {
            override fun downloadFile(baseUrl: String, file: OVPNFileResponse, context: Context) =
                Single.error<File>(IOException())
        }
        viewModel.getOVPNFiles(context, 1)
        waitFor { viewModel.toastMessage.value == context.getString(R.string.error_file_downloading) }
        // The downloading loader must be closed after the failure, not left spinning.
        assertEquals(false, viewModel.showDownloadingLoader.value)
        val check = TpViewModel()
        // A separate view model's version check must still end in a refresh after the failed
        // download.
        check.checkVersionStatus(context, 1)
        waitFor { check.refreshData.value == true }
    }

    @Test
    fun unreachableUrlsEndTheRetriesAndCloseTheLoaders() {
        // With every URL down, the PIN check, the logout and the file request each run out of URLs
        // to try.
        server.stop()
        SharedPrefUtil.putPin(context, "1234")
        val viewModel = TpViewModel()
        viewModel.checkPinExpiry(context, null, 1)
        viewModel.logout(context, 1)
        viewModel.getOVPNFiles(context, 1)
        // Both loaders closing means every call gave up.
        waitFor { viewModel.showLoader.value == false && viewModel.showDownloadingLoader.value == false }
        // Mirrors come up on every URL only after the give-up, so any retry still pending would
        // now succeed and set expiryDate.
        val mirrors = urls.indices.map { ApiServer(port(it), dataDir) }
        Thread.sleep(500)
        // This runs the main looper's pending work, so any late LiveData update lands before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        mirrors.forEach { it.stop() }
        assertNull(viewModel.expiryDate.value)
    }

    @Test
    fun tapConnectsAndTapAgainDisconnects() {
        startHome()
        // Row 1 is Germany; connecting stores it as the connected server, and the second tap on it
        // disconnects and removes it.
        tapRow(1, VpnEngine.State.CONNECTED)
        assertTrue(servers[1].isConnected)
        assertEquals("Germany", SharedPrefUtil.getServer(context)!!.country)
        tapRow(1, VpnEngine.State.DISCONNECTED)
        assertFalse(servers[1].isConnected)
        assertNull(SharedPrefUtil.getServer(context))
    }

    @Test
    fun expiredPinReturnsToLoginWithoutConnecting() {
        startHome()
        // With the stored PIN changed to 1111, the PIN check started by the tap fails and sends
        // the user back to login.
        SharedPrefUtil.putPin(context, "1111")
        list.getChildAt(0).performClick()
        waitFor { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The VPN never started, so the state stays disconnected and no connected server is
        // stored.
        assertEquals(VpnEngine.State.DISCONNECTED, VpnEngine.state)
        assertNull(SharedPrefUtil.getServer(context))
    }

    @Test
    fun refreshDisconnectsAndShowsChangedProfiles() {
        startHome()
        tapRow(0, VpnEngine.State.CONNECTED)
        // Spain is added on the server after start, so only the refresh can bring it to the list.
        addProfile(dataDir)
        home.findViewById<View>(R.id.refreshButton).performClick()
        waitFor { rows().size == 4 }
        // The refresh also stopped the VPN that row 0 had connected.
        assertEquals(VpnEngine.State.DISCONNECTED, VpnEngine.state)
        assertFalse(servers.any { it.isConnected })
    }

    @Test
    fun chosenUrlIsSavedAndAnswersTheNextRequest() {
        startHome()
        tapRow(0, VpnEngine.State.CONNECTED)
        // This mirror serves its own data with Spain added, so four rows prove the next request
        // went to the chosen URL.
        val mirrorData = serverData().also { addProfile(it) }
        val mirror = ApiServer(port(1), mirrorData)
        home.findViewById<View>(R.id.settingsImageView).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The click handler saves the choice before returning: urls[1] with the 1-based index 2.
        assertEquals(urls[1], SharedPrefUtil.getSelectedUrl(context))
        assertEquals(2, SharedPrefUtil.getSelectedUrlIndex(context))
        waitFor { rows().size == 4 }
        mirror.stop()
        // Switching to another URL also disconnects the VPN.
        assertEquals(VpnEngine.State.DISCONNECTED, VpnEngine.state)
    }

    @Test
    fun logoutYesWipesTheSessionAndNoKeepsIt() {
        startHome()
        // No comes first and Yes second; after No, the PIN and the downloaded files must still be
        // there.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            home.findViewById<View>(R.id.logOutImageView).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals("1234", SharedPrefUtil.getPin(context))
                assertTrue(resources.isDirectory)
            }
        }
        waitFor { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Yes deleted the profiles directory and cleared the PIN and the login flag.
        assertFalse(resources.exists())
        assertNull(SharedPrefUtil.getPin(context))
        assertFalse(SharedPrefUtil.getLoggedInStatus(context))
    }
}
