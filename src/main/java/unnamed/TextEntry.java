/*
 * Multi-tap text entry over two buffers. handleInput appends the first character of a key's
 * keyChars row, and further presses of the same key cycle the last character through that row;
 * once the idle time passes 1000 the character is committed, so the next press appends.
 * handleSecondaryInput appends one fixed keyLetters character per key. Every edit calls
 * onTextChanged.
 */
package unnamed;

public abstract class TextEntry extends DataPair 
{
  private int idleTicks;
  private int cycleIndex = -1;
  private int cycleStep;
  private boolean cycling;
  public  int   maxLength;        // maximum length of text
  public  int   maxSecondaryLength;
  public  char[] text;
  private char[] secondaryText;

  public char[][] keyChars;  // characters cycled through per key
  public char[]   keyLetters; // one character per key
  
  public final boolean canAcceptMore() 
  {
    if (!cycling && text.length < maxLength) 
    {
      return false;
    } 
    else 
    {
      return true;
    }
  }

  public final boolean deleteChar() 
  {
    boolean didErase = false;
    if (text.length != 0) 
    {
      char[] temp = new char[text.length - 1];
      System.arraycopy(text, 0, temp, 0, text.length - 1);
      text = temp;
      onTextChanged();
      didErase = true;

      // Clearing the cycle key means the next press starts a new character instead of rewriting
      // the one before the deleted one.
      cycleStep = 0;
      cycleIndex = -1;
    }
    return didErase;
  }

  public final boolean deleteSecondaryChar() 
  {
    boolean didErase = false;
    if (secondaryText.length != 0) 
    {
      char[] temp = new char[secondaryText.length - 1];
      System.arraycopy(secondaryText, 0, temp, 0, secondaryText.length - 1);
      secondaryText = temp;
      onTextChanged();
      didErase = true;
    }
    return didErase;
  }

  public final void handleInput(int tickCount) 
  {
    // keys 15 and 16 are ignored, key 17 deletes
    if (isKeyDown(15)) 
    {
      return;
    }
    if (isKeyDown(16)) 
    {
      return;
    }
    if (isKeyDown(17)) 
    {
      deleteChar();
      return;
    }
    for (int i = 0; i < keyChars.length; ++i) 
    {
      if (isKeyDown(i)) 
      {
        if (cycleIndex == i) 
        {
          // With a row of 'a', 'b', 'c', a second press gives 'b', a third 'c', and a fourth wraps
          // back to 'a'.
          cycleStep = (cycleStep + 1) % keyChars[cycleIndex].length;
          replaceLast(keyChars[cycleIndex][cycleStep]);
        } 
        else 
        {
          // A new key on a full buffer is ignored and leaves the current cycle unchanged.
          if (text.length < maxLength) 
          {
            cycleIndex = i;
            cycleStep = 0;
            cycling = true;
            appendChar(keyChars[i][0]);
            onTextChanged();
          }
        }
        // Any press restarts the idle count, so the pause is measured from the last key.
        idleTicks = 0;
      }
    }
    
    // after a pause the current character is committed
    idleTicks += tickCount;
    // The count must exceed 1000, so a total of exactly 1000 does not yet commit.
    if (idleTicks > 1000) 
    {
      idleTicks = 0;
      cycleIndex = -1;
      cycleStep = 0;
      cycling = false;
      onTextChanged();
    }
  }

  public abstract void onTextChanged();

  public final void handleSecondaryInput() 
  {
    if (isKeyDown(15)) 
    {
      return;
    }
    if (isKeyDown(16)) 
    {
      return;
    }
    if (isKeyDown(17)) 
    {
      deleteSecondaryChar();
      return;
    }
    for (int i = 0; i < keyLetters.length; ++i) 
    {
      if (isKeyDown(i)) 
      {
        // Several keys held in one call each append, in key order, up to maxSecondaryLength.
        appendSecondaryChar(keyLetters[i]);
        onTextChanged();
      }
    }
  }

  private void replaceLast(char c) 
  {
    final int i = text.length - 1;
    // The bound check skips empty text, where there is no last character to replace.
    if (i >= 0 && i < text.length) 
    {
      text[i] = c;
      onTextChanged();
    }
  }

  private void appendChar(char c) 
  {
    if (text.length < maxLength) 
    {
      char[] temp = new char[text.length + 1];
      System.arraycopy(text, 0, temp, 0, text.length);
      temp[text.length] = c;
      text = temp;
    }
  }

  private void appendSecondaryChar(char c) 
  {
    if (secondaryText.length < maxSecondaryLength) 
    {
      char[] temp = new char[secondaryText.length + 1];
      System.arraycopy(secondaryText, 0, temp, 0, secondaryText.length);
      temp[secondaryText.length] = c;
      secondaryText = temp;
    }
  }
}
