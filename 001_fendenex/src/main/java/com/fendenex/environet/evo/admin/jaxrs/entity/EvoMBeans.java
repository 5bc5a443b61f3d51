/*
 * JAXB root element that wraps a list of EvoMBean in a single evoMBeans field, so serialized
 * output puts the beans under their own key. Field access means the private list itself is what
 * gets written. The list is null after the no-arg constructor or a null set, and add creates an
 * ArrayList on first use. equals and hashCode delegate to the list, so two wrappers match when
 * their lists hold equal beans in the same order.
 */
package com.fendenex.environet.evo.admin.jaxrs.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple wrapper class to give the mbeans their own namespace in the JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EvoMBeans {

  @XmlElement
  private List<EvoMBean> evoMBeans;

  /**
   * Blank default constructor.
   */
  public EvoMBeans() {

  }

  /**
   * Create with a prepopulated list.
   * 
   * @param evoMBeans
   */
  public EvoMBeans(List<EvoMBean> evoMBeans) {
    // Stores the caller's list reference, so later add calls go into that same list.
    this.evoMBeans = evoMBeans;
  }

  /**
   * Get evoMBeans.
   * 
   * @return the evoMBeans
   */
  public List<EvoMBean> getEvoMBeans() {
    return evoMBeans;
  }

  /**
   * Set evoMBeans.
   * 
   * @param evoMBeans the evoMBeans to set
   */
  public void setEvoMBeans(List<EvoMBean> evoMBeans) {
    this.evoMBeans = evoMBeans;
  }

  /**
   * Add an MBean to internal list.
   * 
   * @param evoMBean
   */
  public void add(EvoMBean evoMBean) {
    if (evoMBeans == null) {
      evoMBeans = new ArrayList<EvoMBean>();
    }
    evoMBeans.add(evoMBean);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((evoMBeans == null) ? 0 : evoMBeans.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    EvoMBeans other = (EvoMBeans) obj;
    if (evoMBeans == null) {
      if (other.evoMBeans != null) {
        return false;
      }
    }
    else if (!evoMBeans.equals(other.evoMBeans)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "EvoMBeans [evoMBeans=" + evoMBeans + "]";
  }

}
