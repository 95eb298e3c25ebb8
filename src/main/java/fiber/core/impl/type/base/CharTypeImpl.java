/*
 * Provides the single char type, an ordered type whose literals wrap a Character and whose default
 * is the NUL character.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.CharType;
import fiber.core.impl.term.literal.CharacterLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The char base type (singleton).
 */
public class CharTypeImpl extends AbstractType implements CharType {

    private static final CharTypeImpl instance = new CharTypeImpl();

    private CharTypeImpl() {
        super("char");
    }

    public static CharTypeImpl getInstance() {
        return instance;
    }

    public CharacterLiteral newConstant(Location location, Character value) {
        return new CharacterLiteralImpl(location, this, value);
    }

    /**
     * Widens to string and whatever that widens to.
     */
    public boolean canCoerceTo(Type type) {
        // Tries the inherited check first and only then asks the string type, so the answer for
        // char is true whenever string's check is true for the same target.
        return super.canCoerceTo(type) || StringTypeImpl.getInstance().canCoerceTo(type);
    }

    public boolean isOrderedType() {
        return true;
    }

    public Term getDefaultValue() {
        // '\0' is autoboxed to a Character for newConstant. The literal is new on each call and
        // has no location.
        return newConstant(null, '\0');
    }
}
