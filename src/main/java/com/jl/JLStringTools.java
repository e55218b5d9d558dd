package com.jl;

public class JLStringTools {

    // Camel case to lower case with underscores: bookInfo gives book_info.
    public static String humpToLine(String str) {
        return str.replaceAll("([A-Z])", "_$1").toLowerCase();
    }

}
