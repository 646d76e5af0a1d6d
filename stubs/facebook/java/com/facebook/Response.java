// Stand-in for the Facebook Android SDK (sign-in is not rebuilt): the answer of a Request.
package com.facebook;

public class Response {
}
