package edu.lorvero.sss.dao.parameter;

import edu.lorvero.sss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulation used to support search requests to a repository.
 * 
 */
public class SearchRequest {

    private List<OrderItem> orderList;
    private List<SearchItem> searchList = new ArrayList<SearchItem>();

    /**
     * SearchRequest Constructor.
     */
    public SearchRequest() {
        super();

        orderList = new ArrayList<OrderItem>();
    }

    /**
     * Add an item to the list sent for ordering.
     * 
     * @param orderItem an ordering item.
     */
    public void addOrderItem(OrderItem orderItem) {
        orderList.add(orderItem);
    }

    /**
     * Add an item to the list sent to the search engine.
     * 
     * @param searchItem a search item.
     */
    public void addSearchItem(SearchItem searchItem) {
        searchList.add(searchItem);
    }

    /**
     * This returns the live list, so changes made through it affect HQL built later.
     */
    public List<OrderItem> getOrderList() {
        return orderList;
    }

    public List<SearchItem> getSearchList() {
        return searchList;
    }

    public void setOrderList(List<OrderItem> orderList) {
        this.orderList = orderList;
    }

    public void setSearchList(List<SearchItem> searchList) {
        this.searchList = searchList;
    }

    /**
     * Builds the HQL ordering fragment from the order items.
     * 
     * @param variableName the variable to be applied to each item.
     * @return a fragment of HQL.
     */
    public String getOrderHQL(String variableName) {
        // The empty string is returned, but HibernateParameterDao checks list emptiness itself
        // before appending " order by ".
        if (orderList.isEmpty()) {
            return "";
        }

        List<String> l = new ArrayList<String>();
        
        for (OrderItem oi : orderList) {
            // Any invalid item throws IllegalArgumentException, so no partial fragment is
            // returned. For example: "p.version DESC, p.entity ASC".
            l.add(oi.toHQL(variableName));
        }
        
        return StringUtil.getInstance().fromCollection(l, ", ");
    }
    
    /**
     * Builds the HQL search condition from the search items.
     * 
     * @param variableName the variable to which a search item is applied.
     * @return a fragment of HQL.
     */
    public String getSearchHQL(String variableName) {
        if (searchList.isEmpty()) {
            return "";
        }
        
        List<String> l = new ArrayList<String>();
        
        for (SearchItem si : searchList) {
            l.add(si.toHQL(variableName));
        }
        
        // For example, two items give "upper(p.entity) LIKE :entity ESCAPE '\' AND upper(p.band)
        // LIKE :band ESCAPE '\'".
        return StringUtil.getInstance().fromCollection(l, " AND ");
    }
}
