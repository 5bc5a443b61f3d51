/*
 * Stores an SNMPv3 user as six string properties and converts them to and from the SNMP library's
 * SnmpV3Config. toSnmpV3Config resolves each string through a private lookup that accepts loose
 * spellings and falls back to NONE, then settles the security level. fromSnmpV3Config writes back
 * the exact constant names, so a round trip yields the canonical text.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.svc.SnmpV3Config;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SNMPv3 user settings of a device or trap target. The level and protocols are kept as the names
 * of the SNMP library's constants (SnmpV3SecurityLevel, SnmpV3Authentication, SnmpV3Privacy),
 * matched without regard to case; they are only read when the SNMP version is 3.
 */
public class BSnmpV3Parameters
   extends BStruct
{
   /*-
   class BSnmpV3Parameters
   {
      properties
      {
         userName : String
            default {[""]}
         securityLevel : String
            default {["NO_AUTH_NO_PRIV"]}
         authentication : String
            default {["NONE"]}
         authPassword : String
            default {[""]}
         privacy : String
            default {["NONE"]}
         privacyPassword : String
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "userName"

   public static final Property userName = newProperty(0, "", null);

   public String getUserName() { return getString(userName); }

   public void setUserName(String v) { setString(userName, v, null); }

   //endregion Property "userName"

   //region Property "securityLevel"

   /**
    * NO_AUTH_NO_PRIV, AUTH_NO_PRIV or AUTH_PRIV. Anything else is worked out from the protocols.
    */
   public static final Property securityLevel = newProperty(0, SnmpV3SecurityLevel.NO_AUTH_NO_PRIV.name(), null);

   public String getSecurityLevel() { return getString(securityLevel); }

   public void setSecurityLevel(String v) { setString(securityLevel, v, null); }

   //endregion Property "securityLevel"

   //region Property "authentication"

   /**
    * NONE, MD5 or SHA1 ("SHA" is taken as SHA1).
    */
   public static final Property authentication = newProperty(0, SnmpV3Authentication.NONE.name(), null);

   public String getAuthentication() { return getString(authentication); }

   public void setAuthentication(String v) { setString(authentication, v, null); }

   //endregion Property "authentication"

   //region Property "authPassword"

   public static final Property authPassword = newProperty(0, "", null);

   public String getAuthPassword() { return getString(authPassword); }

   public void setAuthPassword(String v) { setString(authPassword, v, null); }

   //endregion Property "authPassword"

   //region Property "privacy"

   /**
    * NONE, AES128, AES192, AES256, DES or TRIPLE_DES ("3DES" is taken as TRIPLE_DES, "AES" as
    * AES128).
    */
   public static final Property privacy = newProperty(0, SnmpV3Privacy.NONE.name(), null);

   public String getPrivacy() { return getString(privacy); }

   public void setPrivacy(String v) { setString(privacy, v, null); }

   //endregion Property "privacy"

   //region Property "privacyPassword"

   public static final Property privacyPassword = newProperty(0, "", null);

   public String getPrivacyPassword() { return getString(privacyPassword); }

   public void setPrivacyPassword(String v) { setString(privacyPassword, v, null); }

   //endregion Property "privacyPassword"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpV3Parameters.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * The settings as the SNMP library's v3 configuration. Empty passwords become null, so an
    * unset password is not sent as an empty key. An unknown security level is derived from the
    * protocols: both set gives AUTH_PRIV, authentication only AUTH_NO_PRIV, else NO_AUTH_NO_PRIV.
    */
   public SnmpV3Config toSnmpV3Config()
   {
      SnmpV3Config config = new SnmpV3Config();
      // The user name is passed as it is, including an empty one.
      config.setUserName(getUserName());

      // Both lookups fall back to NONE, so an unrecognised protocol name means no authentication
      // or no privacy rather than an error.
      SnmpV3Authentication auth = lookupAuthentication(getAuthentication());
      SnmpV3Privacy priv = lookupPrivacy(getPrivacy());
      config.setAuthProtocol(auth);
      config.setPrivacyProtocol(priv);
      config.setAuthPassword(emptyToNull(getAuthPassword()));
      config.setPrivacyPassword(emptyToNull(getPrivacyPassword()));

      // An explicit, recognised level wins even if it disagrees with the protocols, e.g. AUTH_PRIV
      // with both protocols NONE is passed on unchanged.
      SnmpV3SecurityLevel level = lookupSecurityLevel(getSecurityLevel());
      if (level == null)
      {
         boolean hasAuth = auth != null && auth != SnmpV3Authentication.NONE;
         boolean hasPriv = priv != null && priv != SnmpV3Privacy.NONE;
         // Example: authentication SHA1 and privacy NONE with a blank level gives AUTH_NO_PRIV;
         // privacy alone without authentication gives NO_AUTH_NO_PRIV.
         level = hasAuth ? (hasPriv ? SnmpV3SecurityLevel.AUTH_PRIV : SnmpV3SecurityLevel.AUTH_NO_PRIV)
                         : SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
      }
      config.setSecurityLevel(level);
      return config;
   }

   /**
    * Copies all six settings from the given v3 configuration; null fields become empty or NONE.
    */
   public void fromSnmpV3Config(SnmpV3Config config)
   {
      // A null config leaves every slot as it was.
      if (config == null)
      {
         return;
      }
      setUserName(nullToEmpty(config.getUserName()));
      // Each enum is stored by its name(), the spelling the lookups below accept directly.
      setSecurityLevel(config.getSecurityLevel() == null ? SnmpV3SecurityLevel.NO_AUTH_NO_PRIV.name() : config.getSecurityLevel().name());
      setAuthentication(config.getAuthProtocol() == null ? SnmpV3Authentication.NONE.name() : config.getAuthProtocol().name());
      setAuthPassword(nullToEmpty(config.getAuthPassword()));
      setPrivacy(config.getPrivacyProtocol() == null ? SnmpV3Privacy.NONE.name() : config.getPrivacyProtocol().name());
      setPrivacyPassword(nullToEmpty(config.getPrivacyPassword()));
   }

   /**
    * Returns null for blank or unknown text, so toSnmpV3Config can derive the level; it accepts
    * any case, hyphens or missing underscores, e.g. "auth-priv" and "authPriv" both give
    * AUTH_PRIV.
    */
   private static SnmpV3SecurityLevel lookupSecurityLevel(String name)
   {
      if (name == null || name.trim().isEmpty())
      {
         return null;
      }
      String key = name.trim().toUpperCase().replace('-', '_');
      for (SnmpV3SecurityLevel level : SnmpV3SecurityLevel.values())
      {
         // The second test compares with underscores removed on both sides, which is what lets
         // "AUTHNOPRIV" match AUTH_NO_PRIV.
         if (level.name().equals(key) || level.name().replace("_", "").equals(key.replace("_", "")))
         {
            return level;
         }
      }
      return null;
   }

   private static SnmpV3Authentication lookupAuthentication(String name)
   {
      // Handled before the library lookup so that case and surrounding spaces don't matter, e.g. "
      // sha " also gives SHA1.
      if (name != null && name.trim().equalsIgnoreCase("SHA"))
      {
         return SnmpV3Authentication.SHA1;
      }
      SnmpV3Authentication auth = SnmpV3Authentication.lookup(name);
      // A null result from the library lookup becomes NONE, so this never returns null.
      return auth == null ? SnmpV3Authentication.NONE : auth;
   }

   private static SnmpV3Privacy lookupPrivacy(String name)
   {
      // Upper-cases and trims before any test, so "aes" and " 3des " are recognised; null becomes
      // the empty string.
      String key = name == null ? "" : name.trim().toUpperCase();
      // The spelling without an underscore, TRIPLEDES, is accepted as well.
      if (key.equals("3DES") || key.equals("TRIPLEDES"))
      {
         return SnmpV3Privacy.TRIPLE_DES;
      }
      if (key.equals("AES"))
      {
         return SnmpV3Privacy.AES128;
      }
      // Any other text goes to the library lookup already upper-cased; a null result becomes NONE.
      SnmpV3Privacy priv = SnmpV3Privacy.lookup(key);
      return priv == null ? SnmpV3Privacy.NONE : priv;
   }

   private static String emptyToNull(String s)
   {
      // Only the exact empty string is replaced; a password made of spaces is kept.
      return (s == null || s.isEmpty()) ? null : s;
   }

   private static String nullToEmpty(String s)
   {
      // Used by fromSnmpV3Config so that the string slots never receive null from it.
      return s == null ? "" : s;
   }
}
