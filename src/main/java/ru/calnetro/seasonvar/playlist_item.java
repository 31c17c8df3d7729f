/*
 * Plain holder for one playlist entry: an id, title, file, number and subplaylist, each set by the
 * constructor.
 */
package ru.calnetro.seasonvar;

class playlist_item {
    int id;
    String title;
    String file;
    String number;
    String subplaylist;

    playlist_item(int id, String title, String file, String number, String subplaylist) {
        this.id = id;
        this.title = title;
        this.file = file;
        this.number = number;
        this.subplaylist = subplaylist;
    }
}
