package com.obrolix.magazinecentral.beans;

import java.io.Serializable;

/**
 * What the search screen searches for: a product name typed in the search field, or the publisher,
 * year and month filters. It starts on the screen's placeholders; an id, year or month of -1 and an
 * empty product name are the catalog service's "no filter" values. It is kept in the saved
 * instance state, hence Serializable.
 */
public class SearchCriteria implements Serializable {

    private String searchKeyword = "";
    private String selectedProductName = "";
    private String selectedPublisherId = "-1";
    private String selectedPublisherName = "Select Publisher";
    private String year = "Select Year";
    private int selectedYear = -1;
    private String monthName = "Select Month";
    private int selectedMonth = -1;
    private boolean searchPerformed;

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public String getSelectedProductName() {
        return selectedProductName;
    }

    public void setSelectedProductName(String selectedProductName) {
        this.selectedProductName = selectedProductName;
    }

    public String getSelectedPublisherId() {
        return selectedPublisherId;
    }

    public void setSelectedPublisherId(String selectedPublisherId) {
        this.selectedPublisherId = selectedPublisherId;
    }

    public String getSelectedPublisherName() {
        return selectedPublisherName;
    }

    public void setSelectedPublisherName(String selectedPublisherName) {
        this.selectedPublisherName = selectedPublisherName;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public int getSelectedYear() {
        return selectedYear;
    }

    public void setSelectedYear(int selectedYear) {
        this.selectedYear = selectedYear;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public int getSelectedMonth() {
        return selectedMonth;
    }

    public void setSelectedMonth(int selectedMonth) {
        this.selectedMonth = selectedMonth;
    }

    public boolean isSearchPerformed() {
        return searchPerformed;
    }

    public void setSearchPerformed(boolean searchPerformed) {
        this.searchPerformed = searchPerformed;
    }
}
