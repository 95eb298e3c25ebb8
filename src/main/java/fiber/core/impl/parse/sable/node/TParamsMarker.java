/*
 * Token class for the @PARAMS marker, with its text fixed by both constructors.
 */
package fiber.core.impl.parse.sable.node;

import fiber.core.impl.parse.sable.analysis.Analysis;

public final class TParamsMarker extends Token{
   public TParamsMarker()
   {
      // Uses super.setText because this class's own setText override throws.
      super.setText("@PARAMS");
   }

   public TParamsMarker(int line, int pos)
   {
      super.setText("@PARAMS");
      setLine(line);
      setPos(pos);
   }

   @Override
   public Object clone()
   {
     // The clone copies line and position and gets the fixed text from the constructor.
     return new TParamsMarker(getLine(), getPos());
   }

   @Override
   public void apply(Switch sw)
   {
      ((Analysis) sw).caseTParamsMarker(this);
   }

   /**
    * Any later attempt to change the text throws a RuntimeException.
    */
   @Override
   public void setText(@SuppressWarnings("unused") String text)
   {
      throw new RuntimeException("Cannot change TParamsMarker text.");
   }
}
