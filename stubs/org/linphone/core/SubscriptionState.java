// Stand-in for the org.linphone.core.SubscriptionState SDK type (our own code, no media, no network).
package org.linphone.core;

public enum SubscriptionState {
}
