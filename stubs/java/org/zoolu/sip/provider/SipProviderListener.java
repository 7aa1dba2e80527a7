// Stand-in for MjSIP's org.zoolu.sip.provider.SipProviderListener (no registry serves MjSIP): what
// receives the messages that come in through a SipProvider.
package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

public interface SipProviderListener {
	void onReceivedMessage(SipProvider sip_provider, Message message);
}
