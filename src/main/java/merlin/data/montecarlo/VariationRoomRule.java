/*
 * Lists the rooms an occupant may be moved to when positions are randomized. Each constant carries
 * a localized short label and a long description, both exposed through ILabeledEnum. MonteCarlo's
 * ROOM_RULE defaults to SAME and displays the short label.
 */
package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

public enum VariationRoomRule implements ILabeledEnum {
    //VariationRoomRule constant                            Short Label                         Long Label
    SAME(Intl.intl("Stay in current room"),
            Intl.intl("Occupants will be repositioned within their starting room.")),
    UNION(Intl.intl("Move to any randomized room"),
            Intl.intl("""
            Occupants may be repositioned within any room
            which initially contains occupants that are being repositioned.""")),
    ANY(Intl.intl("Move to any occupiable room"),
            Intl.intl("Occupants may be repositioned in any room."));


    /**
     * Short label returned by getName, used as ROOM_RULE's displayed value.
     */
    private final String name;
    private final String description;

    VariationRoomRule(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {return name;}

    @Override
    public String getDescription() {return description;}
}
