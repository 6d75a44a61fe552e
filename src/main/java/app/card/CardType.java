/*
 * Names the two card kinds, each paired with its wire string.
 */
package app.card;

public enum CardType {
  ID_CARD("id-card"), DOOR_LOCK("door-lock");

  private final String value;

  CardType(String value) {
    this.value = value;
  }

  public final String getValue() {
    return this.value;
  }
}
