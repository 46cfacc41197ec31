package com.my.fastervpn.pojo;

import java.util.ArrayList;

/*
 * The cached server list as Gson reads it back.
 */

public class model_from_api_pojo extends ArrayList<api_response_pojo> {
}
