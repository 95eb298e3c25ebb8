/*
 * Token class for the double-colon symbol, with its text fixed to "::" by both constructors.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class TDoubleColon extends Token{
   public TDoubleColon()
   {
      // Uses super.setText because this class's own setText override throws.
      super.setText("::");
   }

   public TDoubleColon(int line, int pos)
   {
      super.setText("::");
      setLine(line);
      setPos(pos);
   }

   @Override
   public Object clone()
   {
     // The clone copies line and position but sets the text again instead of copying it.
     return new TDoubleColon(getLine(), getPos());
   }

   @Override
   public void apply(Switch sw)
   {
      ((Analysis) sw).caseTDoubleColon(this);
   }

   @Override
   public void setText(@SuppressWarnings("unused") String text)
   {
      throw new RuntimeException("Cannot change TDoubleColon text.");
   }
}
