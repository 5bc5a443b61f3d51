/*
 * JPA entity for the ADMIN table, holding one application-wide row of settings: a schema version
 * string, a job manager on/off flag, a thread count and a shutdown timeout. A new instance already
 * carries its defaults, so the row HibernateAdminDao.create persists starts from them. equals and
 * hashCode use every field, including id. Two instances therefore match only when all stored
 * settings agree.
 */
package com.fendenex.environet.evo.admin.data.dto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Easy place for capturing admin level properties in the database.
 */
@Entity
@Table(name = "ADMIN")
public class AdminDto {

  /**
   * Only id is mapped to a named column, ADMIN_ID; the other fields use the default column mapping
   * for their field names.
   */
  @Id
  @Column(name = "ADMIN_ID")
  private long id = 1l; // Only one of these is used, so it has a fixed ID.

  /**
   * These defaults ("0.0.0", enabled, 20 threads, timeout 10) stay in a persisted row until a
   * setter changes them and the instance is merged.
   */
  private String schemaVersion = "0.0.0";
  private boolean isJobManagerEnabled = true;
  private int jobManagerThreadCount = 20;
  private int jobManagerShutdownTimeout = 10;

  /**
   * Get id.
   * 
   * @return the id
   */
  public long getId() {
    return id;
  }

  /**
   * Set id.
   * 
   * @param id the id to set
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * Get schemaVersion.
   * 
   * @return the schemaVersion
   */
  public String getSchemaVersion() {
    return schemaVersion;
  }

  /**
   * Set schemaVersion.
   * 
   * @param schemaVersion the schemaVersion to set
   */
  public void setSchemaVersion(String schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  /**
   * Get isJobManagerEnabled.
   * 
   * @return the isJobManagerEnabled
   */
  public boolean isJobManagerEnabled() {
    return isJobManagerEnabled;
  }

  /**
   * Set isJobManagerEnabled.
   * 
   * @param isJobManagerEnabled the isJobManagerEnabled to set
   */
  public void setJobManagerEnabled(boolean isJobManagerEnabled) {
    this.isJobManagerEnabled = isJobManagerEnabled;
  }

  /**
   * Get jobManagerThreadCount.
   * 
   * @return the jobManagerThreadCount
   */
  public int getJobManagerThreadCount() {
    return jobManagerThreadCount;
  }

  /**
   * Set jobManagerThreadCount.
   * 
   * @param jobManagerThreadCount the jobManagerThreadCount to set
   */
  public void setJobManagerThreadCount(int jobManagerThreadCount) {
    this.jobManagerThreadCount = jobManagerThreadCount;
  }

  /**
   * Get jobManagerShutdownTimeout.
   * 
   * @return the jobManagerShutdownTimeout
   */
  public int getJobManagerShutdownTimeout() {
    return jobManagerShutdownTimeout;
  }

  /**
   * Set jobManagerShutdownTimeout.
   * 
   * @param jobManagerShutdownTimeout the jobManagerShutdownTimeout to set
   */
  public void setJobManagerShutdownTimeout(int jobManagerShutdownTimeout) {
    this.jobManagerShutdownTimeout = jobManagerShutdownTimeout;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into an int by XOR of its high and low halves; for id 1 the running
    // value becomes 31 * 1 + 1 = 32.
    result = prime * result + (int) (id ^ (id >>> 32));
    // 1231 and 1237 are the constants Boolean.hashCode uses for true and false; with the defaults
    // the running value goes from 32 to 32 * 31 + 1231 = 2223.
    result = prime * result + (isJobManagerEnabled ? 1231 : 1237);
    result = prime * result + jobManagerShutdownTimeout;
    result = prime * result + jobManagerThreadCount;
    // A null version adds 0 so hashing never throws, which matches equals treating two null
    // versions as equal.
    result = prime * result + ((schemaVersion == null) ? 0 : schemaVersion.hashCode());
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
    // Exact class comparison rather than instanceof, so an instance of any subclass is never equal
    // to an AdminDto.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AdminDto other = (AdminDto) obj;
    if (id != other.id) {
      return false;
    }
    if (isJobManagerEnabled != other.isJobManagerEnabled) {
      return false;
    }
    if (jobManagerShutdownTimeout != other.jobManagerShutdownTimeout) {
      return false;
    }
    if (jobManagerThreadCount != other.jobManagerThreadCount) {
      return false;
    }
    if (schemaVersion == null) {
      if (other.schemaVersion != null) {
        return false;
      }
    }
    else if (!schemaVersion.equals(other.schemaVersion)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "AdminDto [id=" + id + ", schemaVersion=" + schemaVersion + ", isJobManagerEnabled=" + isJobManagerEnabled + ", jobManagerThreadCount="
        + jobManagerThreadCount + ", jobManagerShutdownTimeout=" + jobManagerShutdownTimeout + "]";
  }

}
