/*
 * Builds GET request URLs for the catalog service, queues them as Volley JSON requests, and hands
 * the parsed results back to the activity given at construction. Each request method adds an
 * encrypted timestamp from getDTTicks as the dtticks parameter, and several of them pick between
 * two URL shapes using the is_branded_app resource flag. Gson turns each response into a bean,
 * which is delivered by casting the stored activity to the screen that made the call:
 * MainActivity, CategoryIssuesActivity, IssueDetailsActivity or SearchActivity. Errors go to that
 * same activity's onVolleyErrorResponse, so each method only works when the model was built with
 * the matching activity type.
 */
package com.obrolix.magazinecentral.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.CategoryIssuesActivity;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.activities.SearchActivity;
import com.obrolix.magazinecentral.beans.CatalogIssues;
import com.obrolix.magazinecentral.beans.Category;
import com.obrolix.magazinecentral.beans.HomePageCatalog;
import com.obrolix.magazinecentral.beans.IssueDetails;
import com.obrolix.magazinecentral.beans.Publisher;
import com.obrolix.magazinecentral.beans.SearchCriteria;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.controller.AppController;
import com.obrolix.magazinecentral.util.EncryptDecryptStringWithDES;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs the following tasks:
 * <ul>
 * <li>Download all the Catalog Content</li>
 * <li>Parsing the retrieved json data.</li>
 * </ul>
 *
 */

public class CatalogDownloaderModel {

    /**
     * Root of every request URL; each method appends an endpoint path and a query string to it.
     */
    private static final String BASE_SERVICE_URL = "https://api.catalog-service.example/BrandedApp/DigitalService.svc";

    /**
     * Encrypts the timestamp that is sent as dtticks with every request.
     */
    private EncryptDecryptStringWithDES des;

    /**
     * Used to read resources (the branded flag, publisher id and product id) and to reach the
     * shared request queue.
     */
    private Context context;

    /**
     * Receives every result and error; each request method casts it to one specific activity type.
     */
    private Activity activity;

    private NetworkConnectionDetector networkConnectionDetector;

    /**
     * Tag attached to every queued request, set to the activity's simple class name.
     */
    private String TAG;

    /**
     * Set only by the three-argument constructor; it stays null when the two-argument constructor
     * is used.
     */
    private Constants.RequestFrom requestFrom;

    /**
     * Constructor of the {@link CatalogDownloaderModel}
     *
     * @param context
     * @param activity
     */
    public CatalogDownloaderModel(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // Dereferences activity, so a null activity fails here during construction rather than
        // later in a callback.
        TAG = activity.getClass().getSimpleName();
        networkConnectionDetector = new NetworkConnectionDetector(context);
        des = new EncryptDecryptStringWithDES();
    }

    /**
     * Constructor of the {@link CatalogDownloaderModel}
     *
     * @param context
     * @param activity
     * @param requestFrom
     */
    public CatalogDownloaderModel(Context context, Activity activity, Constants.RequestFrom requestFrom) {
        this.context = context;
        this.activity = activity;
        this.requestFrom = requestFrom;
        TAG = activity.getClass().getSimpleName();
        networkConnectionDetector = new NetworkConnectionDetector(context);
        des = new EncryptDecryptStringWithDES();
    }

    /**
     * Converts the current epoch milliseconds to a decimal string and returns its encrypted form;
     * for example, a clock reading of 1234 is encrypted as the string "1234". Each URL calls this
     * afresh while it is built, so every request carries a new value.
     */
    public String getDTTicks() {
        return des.getEncryptedString(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Requests the total magazine count and passes it to MainActivity's header.
     */
    public void getMagazinesCountForHomePage() {
        try {
            String requestURL = String.format(BASE_SERVICE_URL + "/MagazineCount?dtticks=%s", getDTTicks());
            System.out.println("======getMagazinesCountForHomePageReqURL = " + requestURL);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // getString turns a numeric MagazineCount into text; a missing key or
                            // an activity that is not a MainActivity throws here and is only
                            // printed, so the header keeps its old value.
                            try {
                                ((MainActivity) activity).updateMagazinesCountInHeader(response.getString("MagazineCount"), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                // This cast has no catch, so an activity of another type throws from the error
                // callback.
                @Override
                public void onErrorResponse(VolleyError error) {
                    ((MainActivity) activity).onVolleyErrorResponse(error);
                }
            });
            // The request is queued under TAG and its result arrives later through the listeners
            // above, so this method returns before any data exists.
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            // Exceptions while building or queuing the request are only printed, and the activity
            // gets no callback.
            e.printStackTrace();
        }
    }

    public void getCategoriesList() {

        try {
            // publisherid is fixed at -1 for both branded and unbranded builds.
            String requestURL = String.format(BASE_SERVICE_URL + "/Category?dtticks=%s&publisherid=-1", getDTTicks());
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only the Categories array is read; every other field of the
                                // response is ignored.
                                JSONArray list = response.getJSONArray("Categories");
                                // The anonymous TypeToken subclass keeps the generic element type,
                                // which Gson needs to build Category objects instead of plain
                                // maps.
                                Type type = new TypeToken<ArrayList<Category>>() {
                                }.getType();
                                ArrayList<Category> categoriesList = new Gson().fromJson(list.toString(), type);
                                ((MainActivity) activity).updateCategories(categoriesList, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((MainActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getHomePageCatalog() {
        try {
            // Branded builds call BrandedAppHomePage with appId made of publisherID and productID
            // joined by a pipe, so "P1" and 7 give appId=P1|7; other builds call Home. Both ask
            // for a page size of 10.
            String requestURL = context.getResources().getBoolean(R.bool.is_branded_app) ? String.format("%s/BrandedAppHomePage?appId=%s&dtticks=%s&PageSize=%d",
                    BASE_SERVICE_URL, context.getResources().getString(R.string.publisherID) + "|" + context.getResources().getInteger(R.integer.productID), getDTTicks(), 10) : String.format("%s/Home?dtticks=%s&PageSize=%d", BASE_SERVICE_URL, getDTTicks(), 10);

            Log.e("catalog", requestURL);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Type type = new TypeToken<HomePageCatalog>() {
                                }.getType();

                                // The whole response object maps onto HomePageCatalog, with no
                                // wrapping key as there is in the list methods.
                                HomePageCatalog homePageCatalog = new Gson().fromJson(response.toString(), type);
                                ((MainActivity) activity).updateHomePageCatalog(homePageCatalog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((MainActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            // Unlike the other methods, a failure while building the request here is also reported
            // to MainActivity with a null error, so its onVolleyErrorResponse must accept null.
            e.printStackTrace();
            ((MainActivity) activity).onVolleyErrorResponse(null);
        }
    }

    /**
     * Fetches one page of a category's issues for CategoryIssuesActivity; pageNumber and pageSize
     * are passed unchanged as PageIndex and pageSize.
     */
    public void getIssuesForCategory(String categoryID, int pageNumber, int pageSize) {
        try {
            // categoryID is form-URL-encoded, so "Arts & Crafts" becomes Arts+%26+Crafts, and a
            // null categoryID throws NullPointerException, which is caught below. Branded builds
            // send the publisher and product ids from resources, while other builds send
            // PublisherId=-1 and ProductId=0; IssueYear and IssueMonth are -1 in both.
            String requestURL = context.getResources().getBoolean(R.bool.is_branded_app) ? String.format("%s/Catalog?dtticks=%s&PublisherId=%s&CategoryId=%s&ProductName=&ProductId=%d&IssueYear=-1&IssueMonth=-1&PageIndex=%d&pageSize=%d",
                    BASE_SERVICE_URL, getDTTicks(), context.getResources().getString(R.string.publisherID), URLEncoder.encode(categoryID, "UTF-8"), context.getResources().getInteger(R.integer.productID), pageNumber, pageSize) : String.format("%s/Catalog?dtticks=%s&PublisherId=-1&CategoryId=%s&ProductName=&ProductId=0&IssueYear=-1&IssueMonth=-1&PageIndex=%d&pageSize=%d",
                    BASE_SERVICE_URL, getDTTicks(), URLEncoder.encode(categoryID, "UTF-8"), pageNumber, pageSize);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Parsing here has no local catch, so malformed JSON or an activity of
                            // the wrong type throws out of this listener.
                            Type type = new TypeToken<CatalogIssues>() {
                            }.getType();
                            CatalogIssues catalogIssues = new Gson().fromJson(response.toString(),
                                    type);
                            ((CategoryIssuesActivity) activity).updateCatalogIssues(catalogIssues);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((CategoryIssuesActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a single issue by product name and issue name, both URL-encoded, and delivers the
     * result to IssueDetailsActivity.
     */
    public void getIssueDetailsForProductNameAndIssueName(String productName, String issueName) {
        try {
            String requestURL = String.format(BASE_SERVICE_URL + "/IssueDetails?dtticks=%s&productName=%s&issueName=%s",
                    getDTTicks(), URLEncoder.encode(productName, "UTF-8"), URLEncoder.encode(issueName, "UTF-8"));
            System.out.println("=====getIssueDetailsReqURL = " + requestURL);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("====response = " + response);
                            Type type = new TypeToken<IssueDetails>() {
                            }.getType();
                            IssueDetails issueDetails = new Gson().fromJson(response.toString(),
                                    type);
                            ((IssueDetailsActivity) activity).updateIssueDetails(issueDetails);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((IssueDetailsActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the publisher list for SearchActivity.
     */
    public void getPublishersList() {
        try {
            String requestURL = String.format(BASE_SERVICE_URL + "/Publishers?dtticks=%s", getDTTicks());

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONArray list = response.getJSONArray("Publishers");
                                Type type = new TypeToken<ArrayList<Publisher>>() {
                                }.getType();
                                ArrayList<Publisher> publishersList = new ArrayList<>();
                                // A placeholder with id "0" goes first, so the server's publishers
                                // start at index 1; three from the server give a list of four.
                                publishersList.add(new Publisher("0", "Select Publisher"));
                                publishersList.addAll((ArrayList<Publisher>) new Gson().fromJson(list.toString(), type));
                                ((SearchActivity) activity).updatePublishersList(publishersList, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((SearchActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches across all categories using the product name, year and month from searchCriteria,
     * paged by pageNumber and pageSize.
     */
    public void getIssuesListForSearchPage(SearchCriteria searchCriteria, int pageNumber, int pageSize) {
        try {
            // Branded builds take the publisher and product ids from resources and ignore the
            // publisher in the criteria; other builds use getSelectedPublisherId with ProductId=0.
            // The product name is URL-encoded, so a null name throws and is caught below. Year,
            // month and the paging values fill %d slots and must be integral, or String.format
            // throws IllegalFormatConversionException.
            String requestURL = context.getResources().getBoolean(R.bool.is_branded_app) ? String.format("%s/Catalog?dtticks=%s&PublisherId=%s&CategoryId=All&ProductName=%s&ProductId=%d&IssueYear=%d&IssueMonth=%d&PageIndex=%d&pageSize=%d",
                    BASE_SERVICE_URL, getDTTicks(), context.getResources().getString(R.string.publisherID), URLEncoder.encode(searchCriteria.getSelectedProductName(), "UTF-8"), context.getResources().getInteger(R.integer.productID), searchCriteria.getSelectedYear(), searchCriteria.getSelectedMonth(), pageNumber, pageSize) : String.format("%s/Catalog?dtticks=%s&PublisherId=%s&CategoryId=All&ProductName=%s&ProductId=0&IssueYear=%d&IssueMonth=%d&PageIndex=%d&pageSize=%d"
                    , BASE_SERVICE_URL, getDTTicks(), searchCriteria.getSelectedPublisherId(), URLEncoder.encode(searchCriteria.getSelectedProductName(), "UTF-8"), searchCriteria.getSelectedYear(), searchCriteria.getSelectedMonth(), pageNumber, pageSize);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Parses the same CatalogIssues shape as getIssuesForCategory, again
                            // with no local catch.
                            Type type = new TypeToken<CatalogIssues>() {
                            }.getType();
                            CatalogIssues catalogIssues = new Gson().fromJson(response.toString(),
                                    type);
                            ((SearchActivity) activity).updateIssuesListForSearchPage(catalogIssues);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((SearchActivity) activity).onVolleyErrorResponse(error);
                }
            });
            AppController.getInstance(context).addToRequestQueue(jsonObjReq, TAG);

        } catch (Exception e) {
            // A failure before queuing is only printed, and SearchActivity gets no callback.
            e.printStackTrace();
        }
    }
}
