/*
 * Callbacks for network type changes and for loss of connectivity.
 */
package chat.ccsdk.com.chat.utils.net;

public interface NetStateListener {
	void onNetworkTypeChanged(NetWorkUtils.NetType type);

	void onNetworkDisconnected();
}
