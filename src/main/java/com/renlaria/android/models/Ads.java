/*
 * Mutable holder of one ad's image, link, type, content and two stat URL strings.
 */
package com.renlaria.android.models;

public class Ads {
        public String img;
        public String url;
        public String type;
        public String content;
        public String showStatUrl;
        public String closeStatUrl;
}
