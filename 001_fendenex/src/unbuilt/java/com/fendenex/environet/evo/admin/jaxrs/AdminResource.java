/*
 * JAX-RS resource under /admin that passes MBean reads and writes to one AdminService and wraps
 * the results for JSON. The list endpoint always asks for the EvoConfiguration bean by its fixed
 * object name. The single-bean endpoints take the object name from the path. PUT writes first and
 * then reads the same bean again, so the response shows the values the MBean now reports.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.entity.EvoMBean;
import com.fendenex.environet.evo.admin.jaxrs.entity.EvoMBeans;
import com.fendenex.environet.evo.admin.svc.AdminService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * Provide a JAXRS interface to edit the various application and system level attributes and properties exposed as MBeans.
 */
@Path("/admin")
public class AdminResource {

  private AdminService adminService = new AdminService();

  /**
   * Get the MBeans for admin purposes. Only the EvoConfiguration MBean is returned.
   * 
   * @param uriInfo
   * @return the matching MBeans
   */
  @GET
  @Path("/mbeans")
  @Produces("application/json")
  public EvoMBeans getMBeans(@Context UriInfo uriInfo) {
    // Same string as EvoConfiguration.MBEAN_NAME; changing one means changing the other.
    String mbeanNameQueryStr = "GeistEvo:type=EvoConfiguration";
    EvoMBeans evoMBeans = new EvoMBeans();
    evoMBeans.setEvoMBeans(adminService.getMBeans(mbeanNameQueryStr));
    return evoMBeans;
  }

  /**
   * @param mbeanName
   * @param uriInfo
   * @return the MBean, or null if none matches
   */
  @GET
  @Path("/mbeans/{mbean-name}")
  @Produces("application/json")
  public EvoMBean getMBean(@PathParam("mbean-name") String mbeanName, @Context UriInfo uriInfo) {
    // A path name that is a pattern matching several beans makes AdminService throw
    // InvalidParameterException instead of returning one.
    return adminService.getMBean(mbeanName);
  }

  /**
   * Update fields of an MBean - leaving those not passed in unchanged
   * 
   * @param mbeanName
   * @param evoMBean
   * @param uriInfo
   * @return the updated MBean
   */
  @PUT
  @Path("/mbeans/{mbean-name}")
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public EvoMBean updateMBean(@PathParam("mbean-name") String mbeanName, EvoMBean evoMBean, @Context UriInfo uriInfo) {
    adminService.updateMBean(mbeanName, evoMBean);
    // The fresh read runs only after every submitted attribute was written, since any failed write
    // throws before this line.
    return getMBean(mbeanName, uriInfo); // Return updated
  }
}
