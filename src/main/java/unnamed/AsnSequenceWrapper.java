package unnamed;

/**
 * Wraps an ASN1Vector. Each element is read through TypeWrapper.getInstance.
 */
public class AsnSequenceWrapper
    extends ASN1Object
{
    public ASN1Vector  elements;

    public AsnSequenceWrapper(
        ASN1Vector elements)
    {
        this.elements = elements;
    }

    public static AsnSequenceWrapper getInstance(
        Object    o)
    {
        // An existing wrapper is returned as is and null gives null. Anything else must be
        // accepted by ASN1Vector.getInstance.
        if (o instanceof AsnSequenceWrapper)
        {
            return (AsnSequenceWrapper)o;
        }

        if (o != null)
        {
            return new AsnSequenceWrapper(ASN1Vector.getInstance(o));
        }

        return null;
    }

    @Override
    public ASN1Encodable toPrimitive()
    {
        // Encodes exactly as the wrapped vector.
        return elements;
    }

    /**
     * Return the first object encoded in the sequence.
     *
     * @return the first object in the sequence, null if sequence is empty.
     */
    public TypeWrapper getFirstElement()
    {
        if (elements.size() == 0)
        {
            return null;
        }

        return TypeWrapper.getInstance(elements.getObjectAt(0));
    }

    /**
     * Return the objects held by the sequence in an array.
     *
     * @return an array of the sequence's elements.
     */
    public TypeWrapper[] getElements()
    {
        // A new array is built on every call; an empty sequence gives an empty array.
        int               count = elements.size();
        TypeWrapper[]  tmp = new TypeWrapper[count];

        for (int i = 0; i != count; i++)
        {
            tmp[i] = TypeWrapper.getInstance(elements.getObjectAt(i));
        }

        return tmp;
    }

    public boolean hasMultipleElements()
    {
        // False for both empty and single-element sequences.
        return elements.size() > 1;
    }
}
