package pl.com.norveno.android.libs.mlas.style;

import pl.com.norveno.android.sld.Rule;

/**
 * Reprezentuje obiekt zajmujący się wizualizacją danych warstwy wektorowej
 */
public interface LayerStyle {

    /**
     * Inicjuje obiekt {@link LayerStyle} danymi reguły.
     */
    void initFromRule();

    /**
     * Generuje regułę na podstawie danych obiektu {@link LayerStyle}
     */
    void generateRule();

    /**
     * Zwraca referencję do reguły na podstawie której obiekt {@link LayerStyle} jest inicjowany
     * oraz do której dokonywany jest zapis po wykonaniu akcji {@link #generateRule()}.
     * @return Referencja do reguły.
     */
    Rule getRule();

    /**
     * Ustawia regułę na podstawie której obiekt {@link LayerStyle} będzie inicjowany
     * oraz do której dokonywany jest zapis po wykonaniu akcji {@link #generateRule()}.
     * @param rule - Reguła na podstawie której chcemy zainicjować element {@link LayerStyle}.
     */
    void setRule(Rule rule);
}
