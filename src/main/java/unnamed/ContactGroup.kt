/*
 * Stored as a row of contact_groups; id is the primary key as given and is not generated, so
 * groups left at id 0 collide.
 */
package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A phonebook group (department), kept flat: parentId is the enclosing group, -1 at the top.
 */
@Entity(tableName = "contact_groups")
class ContactGroup(
    @PrimaryKey
    var id: Int = 0,
    var name: String = "",
    var code: String = "",
    var parentId: Int = -1
) {
    override fun toString(): String = "ContactGroup($id, $name, parent=$parentId)"
}
