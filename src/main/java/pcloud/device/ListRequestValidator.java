/*
 * Checks the shape of a list request's JSON and returns either "OK" or an error code string. The
 * code chosen for a failure depends on serviceUrl: "list", "list.info" and "list.meta" each have
 * their own code family. For any other service, checkDepth2 falls back to the "list" codes, while
 * validateRequest returns "OK" or carries on. validateRequest checks view, depth1 and, for
 * list.meta, maxItems, then hands any depth2 array to checkDepth2. Checking stops at the first
 * failure.
 */
package pcloud.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListRequestValidator {
    private static Logger logger = LoggerFactory.getLogger(ListRequestValidator.class);
    /**
     * Created lazily by getInstance; the constructor is public, so other instances can also be
     * made.
     */
    private static ListRequestValidator instance = null;

    public ListRequestValidator() { }

    public static synchronized ListRequestValidator getInstance() {
        if (instance == null)
            instance = new ListRequestValidator();

        return instance;
    }

    /**
     * Requires jObj to hold a depth2 array of objects, each with id, items and status keys. An
     * empty id is allowed only when view is LOCATION in any case, status must be INCLUDE or
     * EXCLUDE in any case, and items must be an array. Returns "OK" when every element passes.
     * view is read outside the try, so a missing view throws JSONException to the caller.
     */
    private static String checkDepth2(JSONObject jObj, String serviceUrl) {
        JSONArray jsonArr = null;
        JSONObject listValObj;
        String retVal = "OK";

        try {
            // A null serviceUrl is treated like any unknown service and gets the list codes.
            if (serviceUrl == null)
                serviceUrl = "";

            // A missing or non-array depth2 throws here and maps to the ...E0 family.
            jsonArr = jObj.getJSONArray("depth2");
            if (jsonArr == null) {
                throw new Exception("jsonArr is null");
            }

        } catch (Exception e) {
            logger.info("checkValiddepth2 Exception");
            if(serviceUrl.equals("list")) {
                return "-6043E0";
            } else if ( serviceUrl.equals("list.info") ) {
                return "-6043F0";
            } else if ( serviceUrl.equals("list.meta") ) {
                return "-604400";
            } else {
                return "-6043E0";
            }
        }

        String vType = jObj.getString("view");
        int i=0;
        while (i < jsonArr.length()) {
            listValObj = (JSONObject) jsonArr.get(i);
            logger.debug(listValObj.toString());
            if (listValObj.has("id") && listValObj.has("items") && listValObj.has("status")) {
                logger.info("id : "+listValObj.has("id"));
                logger.info("items : "+listValObj.has("items"));
                logger.info("status : "+listValObj.has("status"));
                String status = listValObj.getString("status");
                String depth2Id = listValObj.getString("id");

                // Example: view "SONG" with id "" returns -6043E5 for list, while view "location"
                // accepts the empty id and goes on to the status check.
                if (depth2Id.isEmpty() && !(vType.equalsIgnoreCase("LOCATION"))) {
                    if (serviceUrl.equals("list")) {
                        return "-6043E5";
                    } else if (serviceUrl.equals("list.info")) {
                        return "-6043F5";
                    } else if (serviceUrl.equals("list.meta")) {
                        return "-604405";
                    } else {
                        return "-6043E5";
                    }
                } else {
                    if (status.equalsIgnoreCase("INCLUDE") || status.equalsIgnoreCase("EXCLUDE")) {
                        try {
                            // Parsed only to confirm that items is an array; its contents are not
                            // checked.
                            listValObj.getJSONArray("items");
                        } catch (Exception e) {
                            logger.error("Fail to items in depth2. index is " + i);
                            if(serviceUrl.equals("list")) {
                                return "-7043E0";
                            } else if ( serviceUrl.equals("list.info") ) {
                                return "-7043F0";
                            } else if ( serviceUrl.equals("list.meta") ) {
                                return "-704400";
                            } else {
                                return "-7043E0";
                            }
                        }
                    } else {
                        if(serviceUrl.equals("list")) {
                            return "-6043E6";
                        } else if ( serviceUrl.equals("list.info") ) {
                            return "-6043F6";
                        } else if ( serviceUrl.equals("list.meta") ) {
                            return "-604406";
                        } else {
                            return "-6043E6";
                        }
                    }
                }
                i++;
            } else {
                logger.error("checkValiddepth2 fail at id,items,status key.");
                if(serviceUrl.equals("list")) {
                    return "-6043E1";
                } else if ( serviceUrl.equals("list.info") ) {
                    return "-6043F4";
                } else if ( serviceUrl.equals("list.meta") ) {
                    return "-604401";
                } else {
                    return "-6043E1";
                }
            }
        }

        return retVal;
    }

    /**
     * Returns "OK" or the error code of the first failed check for serviceUrl. Example: list.meta
     * with view "ALBUM", depth1 {status "include", items []} and no depth2 returns "OK".
     */
    public final String validateRequest(JSONObject jObj, String serviceUrl) {
        JSONObject depth1 = null;
        JSONArray items = null;
        int maxItems = 0;
        String retVal = "OK";

        try {
            // isNull is true both for a missing key and for a JSON null value.
            if ( (jObj.isNull("view") == true) ||
                    (jObj.isNull("depth1") == true) ) {
                if(serviceUrl.equals("list")) {
                    return "-6043E1";
                } else if ( serviceUrl.equals("list.info") ) {
                    return "-6043F1";
                } else if ( serviceUrl.equals("list.meta") ) {
                    return "-604401";
                } else {
                    return retVal;
                }
            } else {
                if(serviceUrl.equals("list.meta")) {
                    // maxItems is only checked for list.meta. It may be negative but must be
                    // non-zero and within -300..300: 301 or 0 gives -604407, while -300 passes.
                    if((jObj.isNull("maxItems") == false)) {
                        maxItems = jObj.getInt("maxItems");
                        if((maxItems == 0 || maxItems < -300 || maxItems > 300) && serviceUrl.equals("list.meta")) {
                            return "-604407";
                        }
                    }
                }

                String viewStr = jObj.getString("view");
                // Only these views are accepted, compared case-insensitively; any other view gets
                // the ...E2 family.
                if (viewStr.equalsIgnoreCase("SONG")
                        || viewStr.equalsIgnoreCase("ALBUM")
                        || viewStr.equalsIgnoreCase("ARTIST")
                        || viewStr.equalsIgnoreCase("GENRE")
                        || viewStr.equalsIgnoreCase("IMAGE")
                        || viewStr.equalsIgnoreCase("CLIP")
                        || viewStr.equalsIgnoreCase("DOC")
                        || viewStr.equalsIgnoreCase("LOCATION")) {

                    depth1 = jObj.getJSONObject("depth1");
                    String status = depth1.optString("status");

                    // depth1 needs a non-null status and an items key. An items key holding JSON
                    // null passes this test but then fails getJSONArray, which lands in the
                    // JSONException branch.
                    if (!depth1.isNull("status") && depth1.has("items") != false) {
                        if (status.equalsIgnoreCase("INCLUDE") || status.equalsIgnoreCase("EXCLUDE")) {
                            items = depth1.getJSONArray("items");
                        } else {
                            // With an unknown serviceUrl none of these branches returns, so
                            // validation continues to depth2.
                            if(serviceUrl.equals("list")) {
                                return "-6043E3";
                            } else if ( serviceUrl.equals("list.info") ) {
                                return "-6043F3";
                            } else if ( serviceUrl.equals("list.meta") ) {
                                return "-604403";
                            }
                        }
                    } else {
                        if(serviceUrl.equals("list")) {
                            return "-6043E1";
                        } else if ( serviceUrl.equals("list.info") ) {
                            return "-6043F1";
                        } else if ( serviceUrl.equals("list.meta") ) {
                            return "-604401";
                        }
                    }

                    // depth2 is optional; when it is present, its check decides the result.
                    if (jObj.has("depth2") != false) {
                        return checkDepth2(jObj, serviceUrl);
                    }

                } else {
                    if(serviceUrl.equals("list")) {
                        return "-6043E2";
                    } else if ( serviceUrl.equals("list.info") ) {
                        return "-6043F2";
                    } else if ( serviceUrl.equals("list.meta") ) {
                        return "-604402";
                    } else {
                        return retVal;
                    }
                }
            }
        } catch (JSONException e) {
            if(serviceUrl.equals("list")) {
                return "-6043E0";
            } else if ( serviceUrl.equals("list.info") ) {
                return "-6043F0";
            } else if ( serviceUrl.equals("list.meta") ) {
                return "-604400";
            } else {
                return retVal;
            }
        }

        return retVal;
    }

    /**
     * Checks only depth2, using the codes for an unknown service.
     */
    public final String validateRequest(JSONObject jObj) {
        return checkDepth2(jObj, "");
    }
}
