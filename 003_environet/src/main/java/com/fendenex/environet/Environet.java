package com.fendenex.environet;

import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.workbench.shell.BNiagaraWbApplet;

import java.text.SimpleDateFormat;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.email.BEmailService;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;
import javax.baja.workbench.BWbShell;

/**
 * Utility class for Environet utilities and global constants.
 *
 */
public final class Environet
{

    /**
     * The Environet core module name.
     */
    public  static final String ENVIRONET_CORE                     = "environetCore";

    /** 
     The type spec of the Environet 'StatExt' component. 
     */
    public  static final String ENVIRONET_STATEXT                  = "environetCore:StatExt";

    /**
     * The type spec of the Environet 'AlarmSum' component.
     */
    static final String ENVIRONET_ALARMSUM             = "environetCore:AlarmSum";
    
    /**
     * The module name for the history service.
     */
    public static final String HISTORY_SERVICE = "history:HistoryService";
    
    /**
     * 'DeviceData' is the component slot containing the DeviceData Component and should always 
     * remain the same.
     */
    public  static final String DEVICE_DATA_KEY                    = "DeviceData";
    
    /**
     * 'AlarmExt' is the component slot containing the Point Extension for the AlarmExt containing all 
     * the alarm limits and Alarm Settings. This constant should remain the same.
     */
    public  static final String ALARM_EXT_KEY                      = "AlarmExt";
    
    /**
     * 'WarningExt' is the component slot containing the Point Extension for the warning alarm.
     * This constant should remain the same.
     */
    public static final String WARNING_EXT_KEY                     = "WarningExt";
    
    /**
     * 'isWarning' is the optional boolean property on points.  This constant should remain the same.
     */
    public  static final String IS_WARNING_KEY                     = "isWarning";
    
    /**
     * 'HistoryExt' is the component slot containing the Point Extension for the History Extension.
     */
    public static final String HISTORY_EXT_KEY                     = "HistoryExt";
    
    /**
     * 'StatExt' is the component slot containing a folder for various Environet Statistics.
     * This constant should remain the same.
     */
    public  static final String STAT_EXT_KEY                       = "StatExt";
    
    /**
     * 'AlarmSum' is the component slot containing the Alarm Summary history extension.
     * This constant should remain the same.
     */
    public static final String ALARMSUM_KEY                        = "AlarmSum";
    
    /**
     * 'points' is the lower-case pluralized token. If you change the token here change it within
     * the components as well.
     */
    public  static final String POINTS_LOWER                       = "points";
    
    /**
     * This key is used to get to the license dashboard.
     */
    static final String LICENSE_DASHBOARD_KEY              = "LicenseDashboard";
    
    /**
     * Whether to use the environet ping monitor (vs the standard Niagara Ping monitor).
     */
    public static final String USE_ENVIRONET_PING_MONITOR = "useEnvironetPingMonitor";
    
    /**
     * Define the precision key which will be used to identify the precision 
     * for a number input.
     */
    public static final String PRECISION_KEY = "precision";

    /**
     * The name of the Environet Snmp Network.
     */
    public  static final String ENVIRONET_SNMP_NETWORK             = "EnvironetSnmpNetwork";
    
    /**
     * The Component slot of the Environet Service is 'EnvironetService'. It should remain the same.
     */
    public  static final String ENVIRONET_SERVICE_NAME             = "EnvironetService";
    
    /**
     * The  station drivers ord
     */
    public  static final String DRIVERS_ORD             = "station:|slot:/Drivers";
    
    /**
     * The name of the bacnet network.
     */
    public static final String BACNET_NETWORK_NAME = "BacnetNetwork";
  
    /**
     * This is the default bacnet object id for statistics.
     * This value should not change!
     */
    public  static final int    BACNET_DEFAULT_OBJECT_ID           = 9999;
    
    /**
     * The LDAP scheme name
     */
    public static final String LDAP_SCHEME_NAME = "LDAP";
    
    /**
     * Temperature constants
     */
    public static final String FAHRENHEIT = "fahrenheit";
    public static final String CELSIUS = "celsius";
    
    /** Epsilon value used for computing doubles. */
    public static final double EPSILON = 1.0e-22;
    
    /** Environet environet Core Device Data subfolder */
    private  static final String ENVIRONET_DEVICEDATA = "environetCore:DeviceData";   
    
    /** Environet Email Service */
    private  static final String EMAIL_SERVICE = "email:EmailService";   

    /** Environet Environet Service */
    private  static final String ENVIRONET_SERVICE = "environetCore:EnvironetService";   
    
    /** Environet System Service ord constants */
    private static final String SYSTEM_SERVICE_ORD = "station:|slot:/Services/PlatformServices/SystemService";
    /**
     * These ords are absolute slot paths from the station root; renaming or moving those slots
     * makes the lookups fail.
     */
    private static final String FOX_SERVICE_ORD = "station:|slot:/Services/FoxService";
    private static final String NIAGARA_NETWORK_ORD = "station:|slot:/Drivers/NiagaraNetwork";
    private static final String NIAGARA_VERSION_ORD = "station:|slot:/Services/PlatformServices/SystemService/niagaraVersion";
    private static final String HOST_ID_ORD ="station:|slot:/Services/PlatformServices/SystemService/hostId";
    
    /**
     * Validate that we found a particular module.
     * @param module
     */
    private static void validateModule(String module) {
    		try {
    			// The lookup takes a full "module:Type" spec. A missing type is only logged, so
    			// startup carries on.
    			Sys.getRegistry().getType(module);
    		}
    		catch (TypeNotFoundException e) {
    			EnvironetLogging.coreError(Sys.getStation(), "Module '" + module + "' is MISSING!!!!");
    		}
    } 	
    
    /**
     * Validate any external modules that are required.
     */
    static void validateModules() {
    		// Validate all modules that are 'extensions' of Environet and absolutely required.
    		validateModule(ENVIRONET_STATEXT);
    		validateModule(ENVIRONET_ALARMSUM);
    		validateModule(ENVIRONET_DEVICEDATA);
    		validateModule(HISTORY_SERVICE);
    }   
    
    /**
     * Find the parent component of interest.
     * @param base
     * @param cls
     * @return parent object
     */
    public static BComponent findParent(BComplex base, Class<?> cls) {
    		if (base == null) {
    			return null;
    		}
        BComplex ptr = base;
        // The walk stops at the station, so the station itself is never returned even when it is
        // an instance of cls. Running off the top also gives null.
        while (ptr != null && !cls.isInstance(ptr) && !(ptr instanceof BStation)) {
            ptr = (BComplex)ptr.getParent();
        }
        return ptr == null || ptr instanceof BStation ? null : (BComponent)ptr;
    }    

	  /**
	   * Get the correct shell component space for widget drilldowns. 
	   * @param src
	   * @return
	   */
	  public static BComponentSpace getSysComponentSpace(BWidget src) {  	
	  	BWbShell shell = null;
	  	if (src != null) {
	  		shell = BWbShell.getWbShell(src);
	  	}
  		if (shell == null) {
    		// Fall back to the most recent application shell, then to the widget's own shell.
    		BWidgetShell widgetShell = null;
    		// The last application shell counts as the most recent. The widget's own shell is used
    		// only when the application has no shells.
    		if (BWbShell.getApplication() != null && BWbShell.getApplication().getShells() != null && BWbShell.getApplication().getShells().length > 0) {			    		
    	    int len = BWbShell.getApplication().getShells().length;
    	    widgetShell = BWbShell.getApplication().getShells()[len - 1];
    		}
    		else if (src != null) {
    			widgetShell = src.getShell();
    		}
    		shell = widgetShell != null ? BWbShell.getWbShell(widgetShell) : null;  			
  		}
    		
    	BOrd stationOrd = shell != null ? shell.getActiveOrd() : null;
    	if (stationOrd == null) {
    		return null;
    	}
  		try {
  			// Resolves "station:" relative to the shell's active ord to reach that station's
  			// component space. Any failure, including a target that is not a component space,
  			// yields null.
  			return (BComponentSpace)BOrd.make(stationOrd, BOrd.make("station:")).get();
  		}
  		catch (Exception e) {
  			return null;  			
  		}
	  }
	  
	  /**
	   * Get the service (or any component) of the given type from the given component space.
	   * Falls back to the local Environet Service.
	   * @param space		The component space to get the remote service from.
	   * @param serviceLocation
	   * @return
	   */
    public static BComponent getRemoteService(BComponentSpace space, String serviceLocation) {

    	// The BQL query lists the ordInSpace of every component of the given type under Services.
    	// Only the first row is used, so with several matches the one returned follows the query's
    	// row order.
    	BOrd ord = BOrd.make("station:|slot:/Services|bql:SELECT ordInSpace FROM " + serviceLocation);

    	// Without a space, the local Environet Service is returned whatever serviceLocation names,
    	// so a caller asking for another service type can get the Environet Service back.
    	if (space == null) {
  			return (BComponent)Sys.getService(BEnvironetService.TYPE);
  		}
      BITable table = (BITable)ord.resolve(space).get();
      ColumnList list = table.getColumns();
      Column ordCol = list.get(0);
      TableCursor c = table.cursor();
      if (c.next()) {
          BOrd serviceOrd = BOrd.make(c.cell(ordCol).toString());
          return (BComponent)serviceOrd.resolve(space).get();
      }
      // When no row matches, the result also falls back to the local Environet Service rather than
      // null.
      return (BComponent)Sys.getService(BEnvironetService.TYPE);
    }    
    
    /**
     * Get the Environet Service from the station of the widget's shell.
     * @param src
     * @return
     */
    public static BEnvironetService getRemoteService(BWidget src) {   	
    	return (BEnvironetService)getRemoteService(Environet.getSysComponentSpace(src), ENVIRONET_SERVICE);
    }

    /**
     * Get the Environet Service from the given component space.
     */
    public static BEnvironetService getRemoteService(BComponentSpace space) {
    	return (BEnvironetService)getRemoteService(space, ENVIRONET_SERVICE);
    } 
    
    /**
     * Get the history service from the station of the widget's shell.
     * @param src
     * @return
     */
    public static BHistoryService getRemoteHistoryService(BWidget src) {
    	BComponent service = getRemoteService(Environet.getSysComponentSpace(src), HISTORY_SERVICE);
    	return service instanceof BHistoryService ? (BHistoryService)service : null;
    }    
    
    /**
     * Get the Environet Service from the station.
     * @return
     */
    public static BEnvironetService getService() throws ServiceNotFoundException { 
      // Throws ServiceNotFoundException when the station has no Environet Service.
      return (BEnvironetService)Sys.getService(BEnvironetService.TYPE);
    }

    /**
     * Get a service from the local space.
     * @return
     */
    @SuppressWarnings("unchecked")
		public static <T extends BComponent> T getService(String serviceLocation, Class<T> classz) { 
	    	T service = null;
	    	// With no local station, no lookup happens and null is returned.
	    	BComponentSpace space = Sys.getStation() == null ? null : Sys.getStation().getComponentSpace();
	    	if (space != null) {
	        BComponent serviceComp = getRemoteService(space, serviceLocation);
	        // The type check turns an Environet Service fallback into null when another service
	        // type was asked for, so callers must handle null.
	        if (serviceComp != null && classz.isAssignableFrom(serviceComp.getClass())) {
	        	service = classz.cast(serviceComp);
	        }
	    	}
	    	return service;
    }
      
    public static BEmailService getEmailService() { 
    	return getService(EMAIL_SERVICE, BEmailService.class);
    }
    
    public static String getHostname() {
    	// Stays empty when there is no station or no host.
    	String hostName = "";
    	BComponentSpace space = Sys.getStation() == null ? null : Sys.getStation().getComponentSpace();
    	if (space != null && space.getHost() != null) {
    		hostName = space.getHost().getNavDisplayName(null);
    	}    
    	return hostName;
    }
    
    public static BSystemPlatformService getSystemService() {
    	BOrd systemServiceOrd = BOrd.make(SYSTEM_SERVICE_ORD);
    	BSystemPlatformService platformService = null;
    	try {
        platformService = (BSystemPlatformService) systemServiceOrd.resolve().get();
    	}
    	catch (UnresolvedException e) {
    		// On failure null is returned and only a message-level log entry is written.
    		EnvironetLogging.coreMessage(null, "Could not find system services.");
    	}
        return platformService;
    }
    
    public static BFoxService getFoxService() {
    	BOrd foxServiceOrd = BOrd.make(FOX_SERVICE_ORD);
    	BFoxService foxService = null;
    	try {
    		foxService = (BFoxService) foxServiceOrd.resolve().get();
    	}
    	catch (UnresolvedException e) {
    		EnvironetLogging.coreMessage(null, "Could not find the fox service under the Niagara Network.");
    	}
      return foxService;
    }
    
    public static String getHostId(BWidget widget) {
    	BComponentSpace space = getSysComponentSpace(widget);
    	BOrd hostIdOrd = BOrd.make(HOST_ID_ORD);
    	String hostId = "";
    	try {
    		hostId = hostIdOrd.resolve(space).get().toString();
    	}
    	catch (UnresolvedException e) {
    		// On failure the host id stays an empty string.
    		EnvironetLogging.coreMessage(widget, "Could not find host id from Environet.getHostId.");
    	}
    	return hostId;
    }
    
    public static String getNiagaraVersion(BWidget widget) {
    	BComponentSpace space = getSysComponentSpace(widget);
    	BOrd niagaraVersionOrd = BOrd.make(NIAGARA_VERSION_ORD);
    	// Unlike getHostId, a resolve failure is not caught here and reaches the caller.
    	return niagaraVersionOrd.resolve(space).get().toString();
    }
    
    public static BNiagaraNetwork getNiagaraNetwork(BWidget widget) {
    	BComponentSpace space = getSysComponentSpace(widget);
    	BOrd niagaraNetworkOrd = BOrd.make(NIAGARA_NETWORK_ORD);
    	BNiagaraNetwork niagaraNetwork = null;
    	try {
    		niagaraNetwork = (BNiagaraNetwork) niagaraNetworkOrd.resolve(space).get();
    	}
    	catch (UnresolvedException e) {
    		EnvironetLogging.coreMessage(widget, "Could not get Niagara Network from Environet.getNiagaraNetwork().");
    	}
    	return niagaraNetwork;
    }
    
    /**
     * Rounds the time to the nearest whole second.
     * @param time
     * @return time with precision of seconds
     */
    public static BAbsTime roundAbsTime(BAbsTime time) {
    	return BAbsTime.make(getMillisecondsRoundedToSeconds(time.getMillis()));
    }
    
    /**
     * Rounds the milliseconds to the nearest whole second.
     * @param milliseconds
     * @return milliseconds rounded to seconds.
     */
    private static long getMillisecondsRoundedToSeconds(long milliseconds) {
    	// Math.round rounds halves toward positive infinity, so 1499 ms gives 1000 ms, 1500 ms
    	// gives 2000 ms, and -1500 ms gives -1000 ms rather than -2000 ms.
    	double longTime = milliseconds/1000.0;
    	return (long)(Math.round(longTime)*1000.0);
    }
    
    /** Format for parsing a year month day. */
    public static final SimpleDateFormat formatYMDS = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z");
    
    /**
     * Create an interpolated value.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x
     * @return
     */
    public static double interpolate(double x1, double y1, double x2, double y2, double x) {
    	double result;
    	if (x1 != x2) {
    		// This is the line through both points, extended beyond them: for (0,0) and (10,20)
    		// the slope is 2 and the intercept is 0, so x=5 gives 10 and x=15 gives 30.
    		double slope = (y1 - y2) / (x1 - x2);
    		double intercept = y1 - (x1 * slope); 
    		result = (slope * x) + intercept;
    	}
    	else {
    		// Value is vertical line.
    		result = y1;
    	}
    	// The x values are compared exactly; when they are equal, y1 is returned whatever x is.
    	return result;
    }
    
    /**
     * Resolve given component to ord.
     * @param ordString
     * @param widget Optional widget used as source for resolving.
     * @return
     */
    public static BComponent resolveOrd(String ordString, BWidget widget) {
    	BComponent result = null;
    	if (ordString != null && ordString.length() != 0) {
    		BOrd ord = BOrd.make(ordString);
    		OrdTarget ordTarget = null;
    		// With no widget the ord resolves against the local station; otherwise it resolves
    		// against the widget's station space, which may be null.
    		BObject space = widget == null ? Sys.getStation() : getSysComponentSpace(widget);
    		try {
    			ordTarget = ord.resolve(space);
    		}
    		catch (NullOrdException | UnknownSchemeException | SyntaxException | UnresolvedException e) {
    			// Do nothing as result is null.
    		}
    		catch (InvalidOrdBaseException e) {
					// An ord that cannot be based on the widget's space is retried against the
					// local station. Exceptions from this retry are not caught here.
					ordTarget = ord.resolve(Sys.getStation());
    		}
    		BObject obj = ordTarget != null ? ordTarget.get() : null;
    		// A target that is not a component yields null, as does a null or empty ordString.
    		result = obj instanceof BComponent ? (BComponent)obj : null;
    	}
    	return result;
    }
    
	/**
	  * Simply a convenience method which leases the given component when
	  * running inside a Niagara workbench applet.
	  * @param component
	  */
	 public static void lease(BComponent component)
	   {lease(component, 0);}
	 
	 /**
	  * Simply a convenience method which leases the given component to the
	  * specified depth when running inside a Niagara workbench applet.
	  * @param component
	  * @param depth
	  */
	 public static void lease(BComponent component, int depth)
	    {
	    	BWidgetShell shell = getTopLevelShell();
	    	// Outside a workbench applet the lease is skipped entirely.
	    	if ((shell instanceof BNiagaraWbApplet)) { 
	    		component.lease(depth);
	    	}
	    }	
	 
	 /**
	  * Return the top level shell of the Niagara framework.
	  * @return
	  */
	 public static BWidgetShell getTopLevelShell() {
    	BWidgetShell topLevelShell = null;
    	BWidgetShell[] shells = getApplicationShells();
    	if (shells != null && shells.length > 0) {
    		// This takes the first shell, while getSysComponentSpace takes the last, so the two
    		// can refer to different shells when several are open.
    		topLevelShell = shells[0];
    	}  		
    	return topLevelShell;
	 }
	 
	 /**
	  * @return The active shells system of this framework.
	  */
	 private static BWidgetShell[] getApplicationShells() {
		 BWidgetShell[] shells = null;
		 BWidgetApplication application = BWbShell.getApplication();
		 if (application != null) {
			 shells = application.getShells();
		 }
		 return shells;
	 }
    
}
