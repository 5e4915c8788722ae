/*
 * Checks the shape of a JSON listing request and returns "OK" or an error code string chosen by
 * category. validateRequest first requires items and device at the top level, and view, depth1 and
 * sort inside items. It then accepts only certain sort values for each view. Clip and image views
 * go on to validateDepth1, while song, folder, album, artist and genre views go to validateDepth2.
 * Only the categories music, video and all map to codes; any other category gets no error code
 * from these branches.
 */
package pcloud.media2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestValidator {
	private static Logger log = LoggerFactory.getLogger(RequestValidator.class);

	/**
	 * Example: with device present, items {view: "song", sort: "atoz", depth1: {status: "include",
	 * items: []}} and category music, every check passes and the method returns OK. Views and
	 * sorts are compared case-insensitively.
	 */
	public static String validateRequest(final JSONObject jsonObject, String category) {
		log.debug("requestValid Call");

		String result = "OK";

		if (firstParameterValid(jsonObject)) {
			if (!secondParameterValid(jsonObject)) {
				if ("music".equals(category)) {
					return "-606311";
				} else if ("video".equals(category)) {
					return "-606321";
				} else if ("all".equals(category)) {
					return "-608371";
				}
			}
			// an unknown category continues with the view and sort checks
			JSONObject secondObject = jsonObject.getJSONObject("items");
			// If secondParameterValid failed for an unknown category, these lookups may hit a
			// missing key and throw JSONException to the caller.
			String view = secondObject.getString("view");
			String sort = secondObject.getString("sort");

			// CLIP accepts ten sorts, including the TIME and SIZE pairs; IMAGE and PHOTO accept
			// the same list minus the TIME pair.
			if ("CLIP".equalsIgnoreCase(view)) {
				if ("RECENT".equalsIgnoreCase(sort) || "OLD".equalsIgnoreCase(sort) || "ATOZ".equalsIgnoreCase(sort)
						|| "ZTOA".equalsIgnoreCase(sort) || "ASC_DATE".equalsIgnoreCase(sort) || "DESC_DATE".equalsIgnoreCase(sort)
						|| "ASC_TIME".equalsIgnoreCase(sort) || "DESC_TIME".equalsIgnoreCase(sort) || "ASC_SIZE".equalsIgnoreCase(sort)
						|| "DESC_SIZE".equalsIgnoreCase(sort)) {
					result = validateDepth1(secondObject, category);
				} else {
					// A rejected sort maps to the same code for each category in every view
					// branch.
					log.error("sort is invalid.");
					if ("music".equals(category)) {
						result = "-706310";
					} else if ("video".equals(category)) {
						result = "-606320";
					} else if ("all".equals(category)) {
						result = "-608379";
					}
				}
			} else if ("IMAGE".equalsIgnoreCase(view) || "PHOTO".equalsIgnoreCase(view)) {
				if ("RECENT".equalsIgnoreCase(sort) || "OLD".equalsIgnoreCase(sort) || "ATOZ".equalsIgnoreCase(sort)
						|| "ZTOA".equalsIgnoreCase(sort) || "ASC_DATE".equalsIgnoreCase(sort) || "DESC_DATE".equalsIgnoreCase(sort)
						|| "ASC_SIZE".equalsIgnoreCase(sort) || "DESC_SIZE".equalsIgnoreCase(sort)) {
					result = validateDepth1(secondObject, category);
				} else {
					log.error("sort is invalid.");
					if ("music".equals(category)) {
						result = "-706310";
					} else if ("video".equals(category)) {
						result = "-606320";
					} else if ("all".equals(category)) {
						result = "-608379";
					}
				}
			} else if ("SONG".equalsIgnoreCase(view) || "FOLDER".equalsIgnoreCase(view)) {
				if ("RECENT".equalsIgnoreCase(sort) || "OLD".equalsIgnoreCase(sort) || "ATOZ".equalsIgnoreCase(sort)
						|| "ZTOA".equalsIgnoreCase(sort) || "ASC_TIME".equalsIgnoreCase(sort) || "DESC_TIME".equalsIgnoreCase(sort)
						|| "ASC_DATE".equalsIgnoreCase(sort) || "DESC_DATE".equalsIgnoreCase(sort) || "ASC_ARTIST".equalsIgnoreCase(sort)
						|| "DESC_ARTIST".equalsIgnoreCase(sort) || "ASC_ALBUM".equalsIgnoreCase(sort) || "DESC_ALBUM".equalsIgnoreCase(sort)
						|| "ASC_GENRE".equalsIgnoreCase(sort) || "DESC_GENRE".equalsIgnoreCase(sort) || "ASC_SIZE".equalsIgnoreCase(sort)
						|| "DESC_SIZE".equalsIgnoreCase(sort)) {
					result = validateDepth2(secondObject, category);
				} else {
					log.error("sort is invalid.");
					if ("music".equals(category)) {
						result = "-706310";
					} else if ("video".equals(category)) {
						result = "-606320";
					} else if ("all".equals(category)) {
						result = "-608379";
					}
				}
			} else if ("ALBUM".equalsIgnoreCase(view) || "ARTIST".equalsIgnoreCase(view) || "GENRE".equalsIgnoreCase(view)) {
				// Album, artist and genre views accept only alphabetical order.
				if ("ATOZ".equalsIgnoreCase(sort) || "ZTOA".equalsIgnoreCase(sort)) {
					result = validateDepth2(secondObject, category);
				} else {
					log.error("sort is invalid.");
					if ("music".equals(category)) {
						result = "-706310";
					} else if ("video".equals(category)) {
						result = "-606320";
					} else if ("all".equals(category)) {
						result = "-608379";
					}
				}
			} else {
				// For category all, an unknown view shares its code with a rejected sort.
				log.error("view is invalid.");
				if ("music".equals(category)) {
					result = "-606316";
				} else if ("video".equals(category)) {
					result = "-606322";
				} else if ("all".equals(category)) {
					result = "-608379";
				}
			}
		} else {
			// Items or device is missing at the top level; the codes match those for a failed
			// secondParameterValid.
			if ("music".equals(category)) {
				result = "-606311";
			} else if ("video".equals(category)) {
				result = "-606321";
			} else if ("all".equals(category)) {
				result = "-608371";
			}
		}
		return result;
	}

	private static boolean firstParameterValid(final JSONObject jsonObject) {
		log.debug("firstParameterValid Call");

		if (jsonObject.has("items") && jsonObject.has("device")) {
			log.debug("items : " + jsonObject.has("items"));
			log.debug("device : " + jsonObject.has("device"));
			return true;
		}
		log.error("firstParameterValid false");
		return false;
	}

	/**
	 * org.json's has is true even for a key set to JSON null, so isNull catches explicit nulls for
	 * view and sort. depth1 is only required to be present.
	 */
	private static boolean secondParameterValid(final JSONObject jsonObject) {
		log.debug("secondParameterValid Call");

		JSONObject secondObject = jsonObject.getJSONObject("items");
		if (secondObject.has("view") && secondObject.has("depth1") && secondObject.has("sort")) {
			log.debug("view : " + secondObject.has("view"));
			log.debug("depth1 : " + secondObject.has("depth1"));
			log.debug("sort : " + secondObject.has("sort"));

			if (secondObject.isNull("view") || secondObject.isNull("sort")) {
				log.error("view and sort are mandatory parameters.");
				return false;
			}
			return true;
		}
		log.error("secondParameterValid false");
		return false;
	}

	/**
	 * Used for clip and image views. depth1 must hold a status of INCLUDE or EXCLUDE in any case,
	 * and an items value that is a JSON array; a throw from getJSONArray is how a non-array is
	 * detected. If depth1 itself is not an object, getJSONObject throws JSONException to the
	 * caller.
	 */
	private static String validateDepth1(final JSONObject secondObject, String category) {

		String result = "OK";

		log.debug("depth1ParameterValid Call");

		JSONObject depth1Object = secondObject.getJSONObject("depth1");
		log.info(depth1Object.toString());

		if (depth1Object.has("items") && depth1Object.has("status")) {
			log.debug("items : " + depth1Object.has("items"));
			log.debug("status : " + depth1Object.has("status"));

			String statusCode = depth1Object.getString("status");
			if (statusCode.equalsIgnoreCase("INCLUDE") || statusCode.equalsIgnoreCase("EXCLUDE")) {
				try {
					depth1Object.getJSONArray("items");
				} catch (Exception e) {
					log.error("depth1ParameterValid Exception:" + e.getMessage());
					if ("music".equals(category)) {
						result = "-706310";
					} else if ("video".equals(category)) {
						result = "-706320";
					} else if ("all".equals(category)) {
						result = "-608374";
					}
				}
			} else {
				log.error("status is invalid.");
				if ("music".equals(category)) {
					result = "-606318";
				} else if ("video".equals(category)) {
					result = "-606323";
				} else if ("all".equals(category)) {
					result = "-608379";
				}

			}
		} else {
			log.error("depth1ParameterValid false");
			if ("music".equals(category)) {
				result = "-606317";
			} else if ("video".equals(category)) {
				result = "-606321";
			} else if ("all".equals(category)) {
				result = "-608371";
			}
		}
		return result;
	}

	/**
	 * Used for song, folder, album, artist and genre views. Every check returns on its first
	 * failure. Any exception inside, such as a missing depth1 status, non-array depth1 items or a
	 * depth2 element that is not an object, is caught below and mapped to the -706310, -706320 or
	 * -608371 codes.
	 */
	private static String validateDepth2(final JSONObject secondObject, String category) {
		log.debug("depth2ParameterValid Call");
		String result = "OK";
		try {
			JSONObject depth1Object;
			if (secondObject.has("depth1")) {
				depth1Object = secondObject.getJSONObject("depth1");
				String statusCode = depth1Object.getString("status");
				// status is read before the isNull test, so a missing status throws to the outer
				// catch instead of reaching the else branch.
				if (!depth1Object.isNull("status") && (statusCode.equalsIgnoreCase("INCLUDE") || statusCode.equalsIgnoreCase("EXCLUDE"))) {
					if (depth1Object.has("items")) {
						depth1Object.getJSONArray("items");
					} else {
						if ("music".equals(category)) {
							return "-606312";
						} else if ("video".equals(category)) {
							return "-606324";
						} else if ("all".equals(category)) {
							return "-608371";
						}
					}
				} else {
					log.error("depth1 is invalid.");
					if ("music".equals(category)) {
						return "-60631B";
					} else if ("video".equals(category)) {
						return "-606323";
					} else if ("all".equals(category)) {
						return "-608379";
					}
				}
			} else {
				log.error("depth1 is mandatory parameter.");
				if ("music".equals(category)) {
					return "-606311";
				} else if ("video".equals(category)) {
					return "-606321";
				} else if ("all".equals(category)) {
					return "-608371";
				}
			}

			// depth2 is optional and is skipped only for the exact, case-sensitive view FOLDER;
			// other spellings such as folder still have it checked.
			if (secondObject.has("depth2") && !secondObject.getString("view").equals("FOLDER")) {
				JSONArray depth2Array = secondObject.getJSONArray("depth2");
				log.debug(depth2Array.toString());

				// Each element needs id, items and status, and the first bad element decides the
				// result.
				for (int i = 0; i < depth2Array.length(); i++) {
					JSONObject depth2Object = (JSONObject) (depth2Array.get(i));
					log.debug(depth2Object.toString());

					if (depth2Object.has("id") && depth2Object.has("items") && depth2Object.has("status")) {
						log.debug("id : " + depth2Object.has("id"));
						log.debug("items : " + depth2Object.has("items"));
						log.debug("status : " + depth2Object.has("status"));

						String statusCode = depth2Object.getString("status");
						if (statusCode.equalsIgnoreCase("INCLUDE") || statusCode.equalsIgnoreCase("EXCLUDE")) {
							try {
								// Only the type is tested; a non-array items is caught right here
								// with the depth2 codes rather than by the outer handler.
								depth2Object.getJSONArray("items");
							} catch (Exception e) {
								if ("music".equals(category)) {
									return "-606312";
								} else if ("video".equals(category)) {
									return "-606324";
								} else if ("all".equals(category)) {
									return "-608371";
								}
							}
						} else {
							log.error("status of depth2 is invalid.");
							if ("music".equals(category)) {
								return "-60631B";
							} else if ("video".equals(category)) {
								return "-606323";
							} else if ("all".equals(category)) {
								return "-608379";
							}
						}
					} else {
						log.error("depth2 is invalid.");
						if ("music".equals(category)) {
							return "-606311";
						} else if ("video".equals(category)) {
							return "-606321";
						} else if ("all".equals(category)) {
							return "-608371";
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception from the checks above lands here; result replaces OK only for the
			// three known categories.
			log.error("depth2ParameterValid Exception:" + e.getMessage());
			if ("music".equals(category)) {
				result = "-706310";
			} else if ("video".equals(category)) {
				result = "-706320";
			} else if ("all".equals(category)) {
				result = "-608371";
			}
		}
		return result;
	}
}
