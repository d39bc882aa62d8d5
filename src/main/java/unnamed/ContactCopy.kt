/*
 * Copies fields one by one onto a receiving Contact, in place. merge takes every listed field of
 * another contact, including identity and sort keys. copy takes only the fields the editor form
 * holds and leaves the receiver's id, ownership, photo and the rest unchanged. Both assign values
 * directly and return nothing.
 */
package unnamed

/**
 * Takes every stored value of [other]; the editor starts from the stored contact this way.
 */
fun Contact.merge(other: Contact) {
    // The id is taken too, so after merge the receiver stands for the same stored record as other.
    contactId = other.contactId
    imUser = other.imUser
    firstName = other.firstName
    lastName = other.lastName
    middleName = other.middleName
    nickname = other.nickname
    firstNamePronunciation = other.firstNamePronunciation
    lastNamePronunciation = other.lastNamePronunciation
    otherName = other.otherName
    nameTitle = other.nameTitle
    phoneNumber = other.phoneNumber
    mobileNumber = other.mobileNumber
    otherNumber = other.otherNumber
    smsNumber = other.smsNumber
    fax = other.fax
    extension = other.extension
    email = other.email
    company = other.company
    jobTitle = other.jobTitle
    department = other.department
    location = other.location
    address = other.address
    city = other.city
    country = other.country
    postalCode = other.postalCode
    note = other.note
    website = other.website
    birthday = other.birthday
    anniversary = other.anniversary
    social = other.social
    addressHistory = other.addressHistory
    studentId = other.studentId
    role = other.role
    photoUrl = other.photoUrl
    groupId = other.groupId
    recordType = other.recordType
    recordOwner = other.recordOwner
    recordOwnerId = other.recordOwnerId
    isFavorite = other.isFavorite
    profileId = other.profileId
    source = other.source
    lookupKey = other.lookupKey
    uChatName = other.uChatName
    uChatFirstName = other.uChatFirstName
    uChatLastName = other.uChatLastName
    employeeType = other.employeeType
    faculty = other.faculty
    styPgm = other.styPgm
    styYear = other.styYear
    styLevel = other.styLevel
    // Sort keys are taken as stored in other; they are not recomputed from the names here.
    sortKey = other.sortKey
    sortName = other.sortName
}

/**
 * Takes the values the contact editor edits from [edited], keeping the rest.
 */
fun Contact.copy(edited: Contact) {
    // contactId, mobileNumber, otherNumber, sortKey, sortName and the rest are not touched. A
    // stored contact therefore keeps its identity and sort keys while taking the edited names and
    // details.
    firstName = edited.firstName
    middleName = edited.middleName
    lastName = edited.lastName
    nickname = edited.nickname
    company = edited.company
    jobTitle = edited.jobTitle
    phoneNumber = edited.phoneNumber
    smsNumber = edited.smsNumber
    country = edited.country
    city = edited.city
    postalCode = edited.postalCode
    address = edited.address
    email = edited.email
    note = edited.note
    website = edited.website
    birthday = edited.birthday
}
