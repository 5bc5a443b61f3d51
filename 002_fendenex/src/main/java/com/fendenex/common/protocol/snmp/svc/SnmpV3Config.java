/*
 * Holds one SNMPv3 user's settings: the user name, a security level, and two protocol-and-password
 * pairs, one for authentication and one for privacy. It is a mutable bean filled through setters
 * in any order, and no setter checks its value. Getters hand back exactly what was stored.
 * Equality and hashing cover all six fields, so changing any field after the object is used as a
 * hash key changes its hash. toString prints the settings with both passwords masked.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;

/**
 * SNMPv3 user and security settings
 */
public class SnmpV3Config {
    /**
     * May stay null. equals and hashCode treat a null name like any other field value.
     */
    private String userName;
    /**
     * Nothing here ties securityLevel to the other fields, so a level without privacy can still
     * carry privacy settings.
     */
    private SnmpV3SecurityLevel securityLevel;
    /**
     * Pairs with authPassword. The pair is stored as given, so either half may be set without the
     * other.
     */
    private SnmpV3Authentication authProtocol;
    private String authPassword;
    /**
     * Pairs with privacyPassword and is also stored without any check against the other fields.
     */
    private SnmpV3Privacy privacyProtocol;
    private String privacyPassword;


    public String getUserName() {
        return userName;
    }

    /**
     * Each setter stores its argument directly, null included, and so overwrites any earlier
     * value.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SnmpV3SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(SnmpV3SecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    public SnmpV3Authentication getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(SnmpV3Authentication authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public SnmpV3Privacy getPrivacyProtocol() {
        return privacyProtocol;
    }

    public void setPrivacyProtocol(SnmpV3Privacy privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        this.privacyPassword = privacyPassword;
    }

    /**
     * Uses all six fields, including both passwords, to match equals. SnmpConfig's hash folds this
     * value in.
     */
    @Override
    public int hashCode() {
        // With all six fields null, each step adds 0, so the result is 31 to the sixth power,
        // which is 887503681.
        final int prime = 31;
        int result = 1;
        // Field order changes the hash value but not equality. When adding a field, add it to both
        // methods.
        result = prime * result + ((authPassword == null) ? 0 : authPassword.hashCode());
        result = prime * result + ((authProtocol == null) ? 0 : authProtocol.hashCode());
        result = prime * result + ((privacyPassword == null) ? 0 : privacyPassword.hashCode());
        result = prime * result + ((privacyProtocol == null) ? 0 : privacyProtocol.hashCode());
        result = prime * result + ((securityLevel == null) ? 0 : securityLevel.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        return result;
    }

    /**
     * Compares all six fields exactly. Per field, null equals only null.
     */
    @Override
    public boolean equals(Object obj) {
        // An identity shortcut that skips the six field checks when an object is compared with
        // itself.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, not getClass, so a subclass can compare equal to a base instance.
        if (!(obj instanceof SnmpV3Config)) {
            return false;
        }
        SnmpV3Config other = (SnmpV3Config) obj;
        // Each field block returns false at its first mismatch. Because every field must match,
        // the order of the blocks affects only how soon a mismatch is found, never the result.
        if (authPassword == null) {
            if (other.authPassword != null) {
                return false;
            }
        } else if (!authPassword.equals(other.authPassword)) {
            return false;
        }
        if (authProtocol == null) {
            if (other.authProtocol != null) {
                return false;
            }
        } else if (!authProtocol.equals(other.authProtocol)) {
            return false;
        }
        if (privacyPassword == null) {
            if (other.privacyPassword != null) {
                return false;
            }
        } else if (!privacyPassword.equals(other.privacyPassword)) {
            return false;
        }
        if (privacyProtocol == null) {
            if (other.privacyProtocol != null) {
                return false;
            }
        } else if (!privacyProtocol.equals(other.privacyProtocol)) {
            return false;
        }
        if (securityLevel == null) {
            if (other.securityLevel != null) {
                return false;
            }
        } else if (!securityLevel.equals(other.securityLevel)) {
            return false;
        }
        if (userName == null) {
            if (other.userName != null) {
                return false;
            }
        } else if (!userName.equals(other.userName)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // A non-null password, even an empty one, prints as four asterisks, and a null one prints
        // as "null". Logs therefore show whether a password is set but never its value or length.
        return "SnmpV3Config [userName=" + userName + ", securityLevel=" + securityLevel + ", authProtocol=" + authProtocol + ", authPassword=" + (authPassword == null ? null : "****") + ", privacyProtocol=" + privacyProtocol
                + ", privacyPassword=" + (privacyPassword == null ? null : "****") + "]";
    }


}
