package com.fendenex.environet.evo.dashboards.svc;

/**
 * Kind of a dashboard item (DashboardItemContainerDto.dashboardItemType). No caller names a
 * constant yet, so the set is empty and the field can only be null.
 */
public enum DashboardItemType {
}
