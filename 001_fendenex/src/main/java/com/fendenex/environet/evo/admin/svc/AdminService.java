/*
 * Links the JMX server exposed by the Tomcat modeler Registry with the JSON-ready EvoMBean
 * entities. getMBeans runs a name-pattern query and turns each matched bean's readable attributes
 * into name, string value, type and writable flag. It logs and skips whatever fails, so one bad
 * bean or attribute does not spoil the result. getMBean reuses that query and allows at most one
 * match. updateMBean converts submitted strings to each attribute's declared type through the
 * Registry before writing them. Bad names, ambiguous matches and rejected writes all surface as
 * InvalidParameterException.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.entity.EvoMBean;
import com.fendenex.environet.evo.admin.jaxrs.entity.EvoMBean.EvoMBeanAttribute;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.tomcat.util.modeler.Registry;

/**
 * Methods for getting and setting admin objects and call methods in the MBeans.
 */
public class AdminService {

  /**
   * The registry is kept for type lookups and value conversion in updateMBean; its MBeanServer
   * serves queries, reads and writes.
   */
  private Registry registry = Registry.getRegistry(null, null);
  private MBeanServer mbeanServer = registry.getMBeanServer();

  /**
   * 
   * @param mbeanNameQueryStr Standard mbean name with wildcard support.
   * @return the matching MBeans with their readable attributes
   */
  public List<EvoMBean> getMBeans(String mbeanNameQueryStr) {

    Set<ObjectName> objectNameSet = null;

    try {

      // A null query expression applies no filter beyond the name pattern, so a pattern with
      // wildcards can match several beans.
      objectNameSet = mbeanServer.queryNames(new ObjectName(mbeanNameQueryStr), null);

    }
    catch (MalformedObjectNameException e) {

      throw new InvalidParameterException("Invalid MBean name query '" + mbeanNameQueryStr + "'", e);

    }

    List<EvoMBean> evoMBeans = null;

    if (objectNameSet != null) {

      evoMBeans = new ArrayList<EvoMBean>();

      for (ObjectName objectName : objectNameSet) {

        EvoMBean evoMBean = new EvoMBean();
        evoMBean.setName(objectName.toString());

        try {

          MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(objectName);
          MBeanAttributeInfo[] mbeanAttributeInfoArray = mbeanInfo.getAttributes();

          if (mbeanAttributeInfoArray != null) {

            List<EvoMBeanAttribute> evoAttributes = new ArrayList<EvoMBeanAttribute>();

            for (MBeanAttributeInfo mbeanAttributeInfo : mbeanAttributeInfoArray) {

              if (mbeanAttributeInfo.isReadable()) {

                String attrName = mbeanAttributeInfo.getName();

                try {

                  // Skips the modelerType attribute and any attribute whose name holds '=', ':' or
                  // a space, so such attributes are never read or returned.
                  if (!"modelerType".equals(attrName) &&
                      (!attrName.contains("=") && !attrName.contains(":") && !attrName.contains(" "))) {

                    EvoMBeanAttribute evoMBeanAttribute = new EvoMBeanAttribute();
                    Object attributeValue = mbeanServer.getAttribute(objectName, attrName);
                    // Stays null when the attribute value is null, so the entity carries no text
                    // rather than the word "null".
                    String attributeValueStr = null;

                    if (attributeValue != null) {

                      // Arrays are expanded through reflection because an array's own toString
                      // shows no contents; for example, a String array {"a", null} becomes
                      // "a\nNULL".
                      if (attributeValue.getClass().isArray()) {

                        // Array values are written one element per line.
                        int arrayLen = Array.getLength(attributeValue);
                        StringBuilder sb = new StringBuilder();

                        for (int idx = 0; idx < arrayLen; idx++) {

                          if (idx > 0) {
                            sb.append("\n");
                          }

                          Object objVal = Array.get(attributeValue, idx);

                          if (objVal == null) {
                            sb.append("NULL");
                          }
                          else {
                            sb.append(objVal.toString());
                          }

                        }

                        attributeValueStr = sb.toString();
                      }
                      else {

                        attributeValueStr = attributeValue.toString();
                      }
                    }

                    evoMBeanAttribute.setName(attrName);
                    evoMBeanAttribute.setValue(attributeValueStr);
                    // The type is the class name string that the MBean info reports, not a Java
                    // class.
                    evoMBeanAttribute.setType(mbeanAttributeInfo.getType());
                    evoMBeanAttribute.setWriteable(mbeanAttributeInfo.isWritable());
                    evoAttributes.add(evoMBeanAttribute);

                  }
                }
                // Log error for attribute and keep going.
                catch (Exception e) {

                  EvoLogger.warning("Exception getting attribute info for MBean '" + objectName + "' attribute '" + attrName + "'", e);
                }
              }
            }

            evoMBean.setAttributes(evoAttributes);
          }

        }
        // Log error for individual MBean and keep going.
        catch (Exception e) {

          EvoLogger.warning("Exception getting info for MBean '" + objectName + "'", e);

        }

        // The bean is added even after a failure above, so it still appears with its name and
        // whatever attributes were gathered.
        evoMBeans.add(evoMBean);
      }
    }

    return evoMBeans;
  }

  /**
   * @param mbeanName
   * @return the single matching MBean, or null if none matches
   */
  public EvoMBean getMBean(String mbeanName) {
    EvoMBean mbeanTarget = null;

    List<EvoMBean> mbeanList = getMBeans(mbeanName);

    // A null or empty result returns null, so no match is not an error here, while two or more
    // matches are.
    if (mbeanList != null && mbeanList.size() > 0) {

      if (mbeanList.size() > 1) {

        throw new InvalidParameterException("MBean definition is vague. Multiple entries found.");

      }
      else {

        mbeanTarget = mbeanList.get(0);

      }
    }

    return mbeanTarget;
  }

  /**
   * Update fields of an MBean - leaving those not passed in unchanged
   * 
   * @param mbeanName
   * @param mbeanSubmission
   */
  public void updateMBean(String mbeanName, EvoMBean mbeanSubmission) {

    if (mbeanSubmission == null) {
      throw new InvalidParameterException("MBean definition is invalid.");
    }

    // The name in the body must equal the path name exactly; a submission with a null name fails
    // this check.
    if (!mbeanName.equals(mbeanSubmission.getName())) {
      throw new InvalidParameterException("MBean name and MBean name in URL path do not match.");
    }

    // A null attribute list leaves the bean untouched.
    if (mbeanSubmission.getAttributes() != null) {

      ObjectName objectName = null;

      try {

        objectName = new ObjectName(mbeanName);

      }
      catch (MalformedObjectNameException e) {

        throw new InvalidParameterException("MBean name '" + mbeanName + "' is invalid.", e);

      }

      for (EvoMBeanAttribute submittedAttribute : mbeanSubmission.getAttributes()) {

        String attrName = submittedAttribute.getName();

        // Entries without a name are skipped. Named ones are written in list order, and the first
        // failure throws, leaving earlier writes in place.
        if (attrName != null) {

          String attrTypeClass = registry.getType(objectName, attrName);

          // The declared type found just above lets convertValue turn the submitted string into a
          // value of that type before the write.
          Object attrValue = registry.convertValue(attrTypeClass, submittedAttribute.getValue());

          try {

            mbeanServer.setAttribute(objectName, new Attribute(attrName, attrValue));

          }
          catch (Exception e) {

            throw new InvalidParameterException("MBean attribute '" + attrName + "' name or value is invalid.", e);

          }

        }
      }
    }
  }

}
