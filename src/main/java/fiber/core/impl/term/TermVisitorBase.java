/*
 * Walks a term tree depth-first, visiting the children of each composite node from left to right
 * and ignoring what those child visits return. Nearly every visit returns the node it was given,
 * so a subclass can override just the node kinds it cares about and inherit the traversal for the
 * rest. The one exception is a late-bound dot reference, which returns whatever the visit of its
 * resolved term returns. Leaf terms such as literals and parameter, function, this and source-type
 * references are returned without further descent.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.DivTerm;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.term.arithmetic.ModTerm;
import fiber.core.api.term.arithmetic.MulTerm;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.arithmetic.UnaryMinusTerm;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.order.GreaterEqTerm;
import fiber.core.api.term.order.GreaterTerm;
import fiber.core.api.term.order.LessEqTerm;
import fiber.core.api.term.order.LessTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;

/**
 * Serves both as a read-only walker and as the base of `TermSubstitutorBase`. That subclass
 * overrides most composite visits to use child results, while the rest keep this class's rule of
 * returning the node itself.
 */
public class TermVisitorBase implements TermVisitor {
    @Override
    public Object visitDivTerm(DivTerm divTerm) {
        // Left is visited before right here and in every other binary visit, so a subclass that
        // records what it sees gets the operands in source order.
        divTerm.getLeft().accept(this);
        divTerm.getRight().accept(this);
        return divTerm;
    }

    @Override
    public Object visitMinusTerm(MinusTerm minusTerm) {
        minusTerm.getLeft().accept(this);
        minusTerm.getRight().accept(this);
        return minusTerm;
    }

    @Override
    public Object visitModTerm(ModTerm modTerm) {
        modTerm.getLeft().accept(this);
        modTerm.getRight().accept(this);
        return modTerm;
    }

    @Override
    public Object visitMulTerm(MulTerm mulTerm) {
        mulTerm.getLeft().accept(this);
        mulTerm.getRight().accept(this);
        return mulTerm;
    }

    @Override
    public Object visitPlusTerm(PlusTerm plusTerm) {
        plusTerm.getLeft().accept(this);
        plusTerm.getRight().accept(this);
        return plusTerm;
    }

    @Override
    public Object visitUnaryMinusTerm(UnaryMinusTerm unaryMinusTerm) {
        unaryMinusTerm.getOperand().accept(this);
        return unaryMinusTerm;
    }

    @Override
    public Object visitEqTerm(EqTerm eqTerm) {
        eqTerm.getLeft().accept(this);
        eqTerm.getRight().accept(this);
        return eqTerm;
    }

    @Override
    public Object visitNotEqTerm(NotEqTerm notEqTerm) {
        notEqTerm.getLeft().accept(this);
        notEqTerm.getRight().accept(this);
        return notEqTerm;
    }

    @Override
    public Object visitInvocation(Invocation invocation) {
        invocation.getTarget().accept(this);
        for (Term argument : invocation.getArguments()) {
            argument.accept(this);
        }
        return invocation;
    }

    @Override
    public Object visitLambda(Lambda lambda) {
        lambda.getBody().accept(this);
        return lambda;
    }

    @Override
    public Object visitMethodLambda(MethodLambda methodLambda) {
        methodLambda.getBody().accept(this);
        return methodLambda;
    }

    @Override
    public Object visitParamReference(ParamReference paramReference) {
        return paramReference;
    }

    @Override
    public Object visitBooleanLiteral(BooleanLiteral booleanLiteral) {
        return booleanLiteral;
    }

    @Override
    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        for (Term value : collectionLiteral.getElements()) {
            value.accept(this);
        }
        return collectionLiteral;
    }

    @Override
    public Object visitDoubleLiteral(DoubleLiteral doubleLiteral) {
        return doubleLiteral;
    }

    @Override
    public Object visitFloatLiteral(FloatLiteral floatLiteral) {
        return floatLiteral;
    }

    @Override
    public Object visitIntegerLiteral(IntegerLiteral integerLiteral) {
        return integerLiteral;
    }

    @Override
    public Object visitLongLiteral(LongLiteral longLiteral) {
        return longLiteral;
    }

    @Override
    public Object visitStringLiteral(StringLiteral stringLiteral) {
        return stringLiteral;
    }

    @Override
    public Object visitCharacterLiteral(CharacterLiteral characterLiteral) {
        return characterLiteral;
    }

    @Override
    public Object visitAndTerm(AndTerm andTerm) {
        andTerm.getLeft().accept(this);
        andTerm.getRight().accept(this);
        return andTerm;
    }

    @Override
    public Object visitOrTerm(OrTerm orTerm) {
        orTerm.getLeft().accept(this);
        orTerm.getRight().accept(this);
        return orTerm;
    }

    @Override
    public Object visitNotTerm(NotTerm notTerm) {
        notTerm.getOperand().accept(this);
        return notTerm;
    }

    @Override
    public Object visitSwitchTerm(SwitchTerm switchTerm) {
        switchTerm.getSelectorTerm().accept(this);
        for (SwitchCase switchCase : switchTerm.getCases()) {
            switchCase.getSelectorValue().accept(this);
            switchCase.getBody().accept(this);
        }
        // The default branch is optional. A null default is skipped so that visiting never
        // dereferences it.
        Term defaultTerm = switchTerm.getDefaultTerm();
        if (defaultTerm != null) {
            defaultTerm.accept(this);
        }
        return switchTerm;
    }

    @Override
    public Object visitTernaryTerm(TernaryTerm ternaryTerm) {
        ternaryTerm.getConditionTerm().accept(this);
        ternaryTerm.getIfTrueTerm().accept(this);
        ternaryTerm.getIfFalseTerm().accept(this);
        return ternaryTerm;
    }

    @Override
    public Object visitGreaterEqTerm(GreaterEqTerm greaterEqTerm) {
        greaterEqTerm.getLeft().accept(this);
        greaterEqTerm.getRight().accept(this);
        return greaterEqTerm;
    }

    @Override
    public Object visitGreaterTerm(GreaterTerm greaterTerm) {
        greaterTerm.getLeft().accept(this);
        greaterTerm.getRight().accept(this);
        return greaterTerm;
    }

    @Override
    public Object visitLessEqTerm(LessEqTerm lessEqTerm) {
        lessEqTerm.getLeft().accept(this);
        lessEqTerm.getRight().accept(this);
        return lessEqTerm;
    }

    @Override
    public Object visitLessTerm(LessTerm lessTerm) {
        lessTerm.getLeft().accept(this);
        lessTerm.getRight().accept(this);
        return lessTerm;
    }

    @Override
    public Object visitFunctionReference(FunctionReference functionReference) {
        return functionReference;
    }

    @Override
    public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference) {
        return lateBoundDotReference.getResolved().accept(this);
    }

    @Override
    public Object visitMethodReference(MethodReference methodReference) {
        methodReference.getBaseTerm().accept(this);
        return methodReference;
    }

    @Override
    public Object visitPropertyReference(PropertyReference propertyReference) {
        propertyReference.getBaseTerm().accept(this);
        return propertyReference;
    }

    @Override
    public Object visitThisReference(ThisReference thisReference) {
        return thisReference;
    }

    @Override
    public Object visitCoercion(Coercion coercion) {
        coercion.getTerm().accept(this);
        return coercion;
    }

    @Override
    public Object visitIndexLookup(IndexLookup indexLookup) {
        indexLookup.getBase().accept(this);
        indexLookup.getIndex().accept(this);
        return indexLookup;
    }

    @Override
    public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        isMissingTerm.getReference().accept(this);
        return isMissingTerm;
    }

    @Override
    public Object visitSourceReference(SourceReference sourceReference) {
        sourceReference.getBaseTerm().accept(this);
        return sourceReference;
    }

    @Override
    public Object visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
        return sourceTypeReference;
    }
    
    @Override
    public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        reference.getBaseTerm().accept(this);
        return reference;
    }
}
