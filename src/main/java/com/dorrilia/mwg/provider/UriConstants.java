package com.dorrilia.mwg.provider;

import android.content.ContentResolver;
import android.net.Uri;

public class UriConstants {
	public static final Uri APPS_URI = Uri.parse(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
			   .authority("com.dorrilia.mwg")
			   .build().toString() + "/Apps");
	
	public static final Uri RAC_URI = Uri.parse(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
			   .authority("com.dorrilia.mwg")
			   .build().toString() + "/rac"); 

}
