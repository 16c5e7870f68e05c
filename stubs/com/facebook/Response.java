// Stand-in for the Facebook SDK's Response (not rebuilt here): the reply object handed with the user to
// the app's Request.GraphUserCallback; the app reads nothing from it.
package com.facebook;

public class Response {

    Response() {
    }
}
