/*
 * Base address that request URLs start from; it ends in '?', so query parameters can be appended
 * directly.
 */
package com.peldevo.shield;

public class API {

	public static final String BASE_URL = "https://backend.example/api/911_cellular.php?";

}
