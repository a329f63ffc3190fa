/*
 * Pairs comment text with a type, which the constructor sets to Default.
 */
package uk.co.zenretia.reachlib.Comments;

public class CommentValue
{
    public String type;
    public String text;

  public CommentValue(String text)
  {
      this.type = "Default";
      this.text = text;
  }
}
