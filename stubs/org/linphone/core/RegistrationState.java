// Stand-in for the org.linphone.core.RegistrationState SDK type (our own code, no media, no network).
package org.linphone.core;

public enum RegistrationState {
    None,
    Progress,
    Ok,
    Cleared,
    Failed
}
