// Stand-in for the platform: a text field with a value per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, String alias, String caption) {
        super("mulilang", name, alias, caption);
    }
}
