package com.calneno.tpui.tphome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.vpnengine.VpnEngine
import com.calneno.app.R
import com.calneno.app.model.Server
import com.calneno.core.OnItemClickListener
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.tphome.adapter.TpServerAdapter

import java.io.File

/**
 * The server list on the home screen: a tap connects a row through the VPN engine once the PIN
 * check with that server passes, and a tap on the connected row disconnects it.
 */
class CalneNoFragment : Fragment(), OnItemClickListener {

  private lateinit var viewModel: TpViewModel
  private lateinit var expiryTextView: TextView
  private val adapter = TpServerAdapter()

  companion object {
    const val TAG = "CalneNoFragment"

    @JvmStatic
    fun newInstance(isFromLogin: Boolean) = CalneNoFragment()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.fragment_calneno, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Activity-scoped, so this fragment shares its TpViewModel with the activity.
    viewModel = ViewModelProviders.of(requireActivity()).get(TpViewModel::class.java)
    expiryTextView = view.findViewById(R.id.expiryTextView)
    view.findViewById<RecyclerView>(R.id.serverRecyclerView).adapter = adapter
    adapter.setOnItemClickListener(this)
    // The engine holds one listener. This replaces any earlier one, and onDestroyView drops it, so
    // state changes never reach a destroyed view.
    VpnEngine.listener = { onVpnStateChanged(it) }
    // The saved date shows at once, before the server answers.
    showExpiryDate(viewModel.getSavedExpiryDate(requireContext()))
    loadServers()
    // Observed after the first load. A value the LiveData already holds triggers a second load.
    viewModel.refreshData.observe(viewLifecycleOwner, Observer<Boolean> { loadServers() })
    viewModel.expiryDate.observe(viewLifecycleOwner, Observer<String> { showExpiryDate(it) })
    viewModel.selectedServer.observe(viewLifecycleOwner, Observer<Server> {
      // The profile must still be in cacheDir/resources: readText throws if it was deleted.
      VpnEngine.start(File(it.filePath).readText(), it.username, it.password)
    })
    // An expired or blocked PIN has already wiped the session: back to the login screen.
    viewModel.isExpired.observe(viewLifecycleOwner, Observer<Boolean> {
      if (it) {
        stopVpn()
        startActivity(LoginActivity.newIntent(requireContext()))
        requireActivity().finish()
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    VpnEngine.listener = null
  }

  override fun onItemClick(position: Int, view: View) {
    // A position with no item is ignored.
    val server = adapter.getItem(position) ?: return
    if (server.isConnected) {
      stopVpn()
    } else {
      // Saved before the check, so onVpnStateChanged can tell which server the engine connected.
      viewModel.saveLastSelectedServerToSharedPref(requireContext(), server)
      viewModel.checkPinExpiry(requireContext(), server, 1)
    }
  }

  fun stopVpn() = VpnEngine.stop()

  /**
   * Puts the screen back as it starts: no connection, the saved list, and the files checked again
   * against the selected URL.
   */
  fun restoreInitialState() {
    // Any connection ends first, so refresh and a new URL both leave the list disconnected.
    stopVpn()
    loadServers()
    // An existing resources directory means profiles were downloaded before, so only the version
    // is checked. Otherwise the files are fetched outright.
    if (File(requireContext().cacheDir, "resources").isDirectory) viewModel.checkVersionStatus(requireContext(), 1)
    else viewModel.getOVPNFiles(requireContext(), 1)
  }

  /**
   * The last selected server is the one the engine connected; any other state leaves none.
   */
  private fun onVpnStateChanged(state: VpnEngine.State) {
    // Only CONNECTED keeps a server. Every other state clears both the connected and the last
    // selected server.
    val server = if (state == VpnEngine.State.CONNECTED) viewModel.getSavedServer(requireContext()) else null
    if (server != null) viewModel.saveConnectedServer(server, requireContext())
    else viewModel.clearSelectedServer(requireContext())
    showConnected(server)
  }

  private fun loadServers() {
    adapter.clear()
    adapter.addItems(viewModel.getServerList(requireContext()))
    // Rows are rebuilt from saved data, then the saved connection is marked again.
    showConnected(viewModel.getConnectedServer(requireContext()))
  }

  private fun showConnected(server: Server?) {
    // A null server unmarks every row.
    adapter.getItems().forEach { it.isConnected = it == server }
    // indexOf gives -1 when no row matches, null included.
    viewModel.prevConnectedPosition = adapter.getItems().indexOf(server)
    adapter.notifyDataSetChanged()
  }

  private fun showExpiryDate(date: String?) {
    // A null date leaves the previous text in place.
    date?.let { expiryTextView.text = getString(R.string.expiry_date, it) }
  }
}
