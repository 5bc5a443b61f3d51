/*
 * Looks up localized message and enum strings in properties files under a directory named by a
 * system property, then fills in their placeholders with MessageFormat. The locale used is held
 * per thread and starts as US. initialize sets the JVM default locale, checks the directory and
 * builds a class loader over it. loadResourceBundle runs initialize itself if no loader exists
 * yet. Bundles come from ResourceBundle.getBundle through a custom Control that decodes properties
 * files as UTF-8.
 */
package com.fendenex.environet.evo.locale.svc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Manages locale resource bundles (messages and enums).
 *
 */
public class LocaleService {

    /**
     * initialize reads this property and throws if it is absent, so it must be set before the
     * first message or enum lookup.
     */
    private static final String LOCALE_DIR_SYSTEM_PROPERTY_NAME = "environet.locale.dir";

    /**
     * Base names passed to getBundle; for Locale.CANADA_FRENCH the lookup tries
     * EnvironetMessages_fr_CA, then EnvironetMessages_fr, then falls back.
     */
    final static String MESSAGE_BUNDLE_BASENAME = "EnvironetMessages";
    final static String ENUM_BUNDLE_BASENAME = "EnvironetEnums";

    final static String VALIDATION_BUNDLE_BASENAME = "ValidationMessages";

    /**
     * Each thread sees its own value, so setUserLocale affects only the calling thread; a thread
     * that never sets one gets Locale.US.
     */
    private static final ThreadLocal<Locale> threadLocalUserLocale = ThreadLocal.withInitial(() -> Locale.US);

    /**
     * Class loader over the locale directory, used to find and load the translated message and enum files.
     */
    private static URLClassLoader classLoader;

    /**
     * This is the directory given by the locale dir system property.
     */
    private static String localeDir;

    public static void initialize() {
        // set JVM locale, do it before everything else just in case something else gets an exception and
        // formats an error string before we initialize our thread locale below
        Locale.setDefault(Locale.US);

        // Each call re-reads the property and replaces the class loader, so later bundle loads use
        // the new directory.
        localeDir = System.getProperty(LOCALE_DIR_SYSTEM_PROPERTY_NAME);
        if (localeDir == null) {
            throw new RuntimeException("Locale Dir system property is not set: " + LOCALE_DIR_SYSTEM_PROPERTY_NAME);
        }

        File file = new File(localeDir);
        // A missing path fails here with the path in the message rather than later as a missing
        // bundle.
        if (!file.exists()) {
            throw new RuntimeException("Locale Dir does not exist: " + localeDir);
        }

        try {
            // For an existing directory, File.toURI ends the URI with a slash, which makes
            // URLClassLoader search it as a directory instead of a jar.
            URL[] classLoaderUrls = new URL[]{file.toURI().toURL()};
            classLoader = URLClassLoader.newInstance(classLoaderUrls);
        } catch (Exception ex) {
            throw new RuntimeException("Could not create Locale Dir class loader for directory: " + localeDir, ex);
        }
    }

    /**
     * All members are static; the class is never instantiated.
     */
    private LocaleService() {
    }

    public static String getLocaleDir() {
        return localeDir;
    }

    public static void setUserLocale(Locale locale) {
        // Rejecting null keeps getUserLocale from ever returning null.
        if (locale == null) {
            throw new RuntimeException("User locale cannot be null.");
        }

        threadLocalUserLocale.set(locale);
    }

    public static Locale getUserLocale() {
        return threadLocalUserLocale.get();
    }

    public static void setUserLocaleFromLanguageTag(String languageTag) {
        // Locale.forLanguageTag turns "fr-CA" into language fr, country CA; a null tag throws
        // NullPointerException before setUserLocale runs.
        setUserLocale(Locale.forLanguageTag(languageTag));
    }

    public static String getUserLocaleAsLanguageTag() {
        return getUserLocale().toLanguageTag();
    }

    /**
     * Format a message in the thread's current user locale.
     */
    public static String formatMessage(MessageKeys messageKey, Object... args) {
        // A missing key makes getString throw MissingResourceException. With pattern "Found {0}
        // items" and args 3, the result is "Found 3 items"; single quotes in patterns act as
        // escapes.
        MessageFormat mf = new MessageFormat(getMessageString(messageKey, getUserLocale()));
        return mf.format(args);
    }

    /**
     * Format a message in English.
     */
    public static String formatEnglishMessage(MessageKeys messageKey, Object... args) {
        // Uses Locale.US whatever the thread's locale is.
        MessageFormat mf = new MessageFormat(getMessageString(messageKey, Locale.US));
        return mf.format(args);
    }

    /**
     * Format an enum string in the thread's current user locale.
     */
    public static String formatEnum(Enum<?> key, Object... args) {
        MessageFormat mf = new MessageFormat(getEnumString(key, getUserLocale()));
        return mf.format(args);
    }

    private static String getMessageString(MessageKeys messageKey, Locale locale) {
        ResourceBundle resourceBundle = loadResourceBundle(MESSAGE_BUNDLE_BASENAME, locale);
        // The bundle key is the enum constant's name exactly as declared.
        return resourceBundle.getString(messageKey.name());
    }

    private static String getEnumString(Enum<?> key, Locale locale) {
        if (key == null) {
            // A null key gives an empty string without loading any bundle.
            return "";
        }

        ResourceBundle resourceBundle = loadResourceBundle(ENUM_BUNDLE_BASENAME, locale);

        // Get the resourceBundle string for CLASSNAME_VALUE
        return resourceBundle.getString(key.getClass().getSimpleName().toUpperCase() + "_" + key.name());
    }

    /**
     * Load the requested resource bundle from the locale directory using our custom classLoader,
     * initializing it first if needed.
     */
    static ResourceBundle loadResourceBundle(String resourceBundleBasename, Locale locale) {
        // Lazy setup lets callers skip an explicit initialize, but its exceptions then surface
        // from the first lookup.
        if (classLoader == null) {
            initialize();
        }
        // getBundle caches bundles per base name, locale and loader, and by default asks newBundle
        // for the java.class format before java.properties.
        return ResourceBundle.getBundle(resourceBundleBasename, locale, classLoader, UTF8Control.getInstance());
    }

    // Reads properties bundles as UTF-8
    private static class UTF8Control extends ResourceBundle.Control {

        /**
         * The control keeps no state, so one shared instance is used for every lookup.
         */
        private final static UTF8Control INSTANCE = new UTF8Control();


        public static UTF8Control getInstance() {
            return INSTANCE;
        }

        @Override
        public ResourceBundle newBundle(String baseName,
                                        final Locale locale,
                                        final String format,
                                        final ClassLoader loader,
                                        final boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {
            // For base EnvironetMessages and locale fr_CA this yields "EnvironetMessages_fr_CA".
            final String bundleName = toBundleName(baseName, locale);
            ResourceBundle bundle = null;
            if (format.equals("java.class")) {
                try {
                    @SuppressWarnings("unchecked")
                    final Class<? extends ResourceBundle> bundleClass
                            = (Class<? extends ResourceBundle>) loader.loadClass(bundleName);

                    // If the class isn't a ResourceBundle subclass, throw a
                    // ClassCastException.
                    if (ResourceBundle.class.isAssignableFrom(bundleClass)) {
                        // Calls the bundle class's no-argument constructor.
                        bundle = bundleClass.newInstance();
                    } else {
                        throw new ClassCastException(bundleClass.getName()
                                + " cannot be cast to ResourceBundle");
                    }
                } catch (final ClassNotFoundException e) {
                    // No class bundle; leave bundle null.
                }
            } else if (format.equals("java.properties")) {
                // Appends the extension, giving "EnvironetMessages_fr_CA.properties".
                final String resourceName = toResourceName(bundleName, "properties");
                final ClassLoader classLoader = loader;
                final boolean reloadFlag = reload;
                final InputStream stream;
                try {
                    // Opens the resource with this code's own permissions when a security manager
                    // is active.
                    stream = AccessController.doPrivileged(
                            new PrivilegedExceptionAction<InputStream>() {
                                public InputStream run() throws IOException {
                                    InputStream is = null;
                                    // On reload, URL caching is switched off so a changed file is
                                    // read again.
                                    if (reloadFlag) {
                                        URL url = classLoader.getResource(resourceName);
                                        if (url != null) {
                                            URLConnection connection = url.openConnection();
                                            if (connection != null) {
                                                // Disable caches to get fresh data for
                                                // reloading.
                                                connection.setUseCaches(false);
                                                is = connection.getInputStream();
                                            }
                                        }
                                    } else {
                                        is = classLoader.getResourceAsStream(resourceName);
                                    }
                                    return is;
                                }
                            });
                } catch (PrivilegedActionException e) {
                    // run only throws IOException, so the wrapped exception is always one.
                    throw (IOException) e.getException();
                }
                // A null stream leaves bundle null, and getBundle moves on to the next candidate
                // locale.
                if (stream != null) {
                    try {
                        // Decoding as UTF-8 lets translators write non-Latin characters directly
                        // in the properties files.
                        bundle = new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    } finally {
                        // Closes the stream even when parsing throws.
                        stream.close();
                    }
                }
            } else {
                // Only the two formats that getBundle requests by default are handled.
                throw new IllegalArgumentException("unknown format: " + format);
            }
            return bundle;
        }

    }
}
