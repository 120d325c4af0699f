/*
 * Mutable station record; StreamsDataSource sets id from the database and maps name, url and
 * imageurl to its columns.
 */
package de.garvitec.radionerd;

/**
 * One saved station. metadata holds the stream's current ICY title; it is kept in memory only.
 */
public class StreamItem {

  /**
   * Package-private with no setter: StreamsDataSource writes it after an insert or a read, and it
   * is 0 until then.
   */
  int id;
  String name;
  String url;
  String imageurl;
  String metadata;

  public StreamItem() {
  }

  /**
   * Leaves id at 0 and metadata null.
   */
  public StreamItem(String name, String url, String imageurl) {
    this.name = name;
    this.url = url;
    this.imageurl = imageurl;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getImageUrl() {
    return imageurl;
  }

  public void setImageUrl(String imageurl) {
    this.imageurl = imageurl;
  }

  public String getMetadata() {
    return metadata;
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }
}
