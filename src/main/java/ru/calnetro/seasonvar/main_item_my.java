/*
 * Holds one grid card's data: an id from its position within its JSON array, the relative page
 * link, cover URL, display texts, and the lock flag where "1" shows a badge.
 */
package ru.calnetro.seasonvar;

class main_item_my {
    int id;
    String link;
    String image_small;
    String series;
    String ru_title;
    String en_title;
    String season;
    String locked;

    // конструктор объекта
    main_item_my(int id, String link, String image_small, String series, String ru_title, String en_title, String season, String locked) {
        this.id = id;
        this.link = link;
        this.image_small = image_small;
        this.series = series;
        this.ru_title = ru_title;
        this.en_title = en_title;
        this.season = season;
        this.locked = locked;
    }
}
